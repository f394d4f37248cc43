/*
 * Stand-in for the engine's ResoureFinder: finds the app's resources by name.
 */
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {

    private static ResoureFinder sInstance;

    public static ResoureFinder getInstance() {
        if (sInstance == null) {
            sInstance = new ResoureFinder();
        }
        return sInstance;
    }

    /**
     * The app's string resource of that name, or "" when the app has none.
     */
    public String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
