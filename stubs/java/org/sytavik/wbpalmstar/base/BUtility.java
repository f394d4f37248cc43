/*
 * Stand-in for the engine's BUtility: the SD card helpers that the plug-in calls.
 */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

public class BUtility {

    public static boolean sdCardIsWork() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The SD card's root, ending in "/".
     */
    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
