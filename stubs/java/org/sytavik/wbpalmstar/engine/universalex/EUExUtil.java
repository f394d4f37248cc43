/*
 * Stand-in for the engine's EUExUtil: the app's string resources by name, for the context that
 * the engine's activity sets.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class EUExUtil {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getString(String name) {
        return ResoureFinder.getInstance().getString(sContext, name);
    }
}
