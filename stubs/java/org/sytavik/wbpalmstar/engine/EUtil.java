/*
 * Stand-in for the engine's EUtil: the engine keeps each app's client-certificate password, here
 * in the preferences "certificate" under the app id.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

public class EUtil {

    public static String getCertificatePsw(Context context, String appId) {
        return context.getSharedPreferences("certificate", Context.MODE_PRIVATE).getString(appId, "");
    }
}
