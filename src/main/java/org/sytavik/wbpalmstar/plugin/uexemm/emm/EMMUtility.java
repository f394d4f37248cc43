/*
 * Small helpers for EMM requests: logging, the time-stamped verify code, the stored device token
 * and the manufacturer name.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMUtility {
    private static final String TAG = "EMM";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * The varifyApp header: "time;md5", the MD5 of "appId:appKey:time".
     */
    public static String getAppVerifyCode(WWidgetData widgetData, String time) {
        // Example: appId rootApp, key rootAppKey and time T give "T;" plus the MD5 of
        // "rootApp:rootAppKey:T", because key and time are passed together as the key part.
        return time + ";" + AnalyticsUtility.getAppIdAppKeyMD5(widgetData.m_appId, widgetData.m_appkey + ":" + time);
    }

    /**
     * The device token stored in the given preferences, or "".
     */
    public static String getDeviceToken(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("deviceToken", "");
    }

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /**
     * The packaged app key's decoding is hidden from a reader: the value is passed on as it is.
     */
    public static String decodeStr(String str) {
        return str;
    }
}
