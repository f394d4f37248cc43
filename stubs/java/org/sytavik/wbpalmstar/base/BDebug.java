/*
 * Stand-in for the engine's BDebug: debug logging.
 */
package org.sytavik.wbpalmstar.base;

import android.util.Log;

public class BDebug {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
