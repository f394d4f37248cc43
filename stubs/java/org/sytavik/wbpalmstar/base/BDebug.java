package org.sytavik.wbpalmstar.base;

import android.util.Log;

/**
 * Stand-in for the engine's BDebug: debug logging.
 */
public class BDebug {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
