/*
 * Static helpers that build the pieces of the EMM messages: timestamps, map text, app and device
 * descriptions, the network kind and MD5-based codes. They also parse a start-report reply and
 * save its status. getAppIdAppKeyMD5 is the one digest the others build on: getWidgetSoftToken
 * feeds it the device's MAC and serial, and EMMUtility's verify code feeds it a time-stamped key.
 * No method keeps state between calls.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Device, time and message helpers for the analytics messages.
 */
public class AnalyticsUtility {
    private static final String TAG = "EMMAnalysis";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", local time.
     */
    public static String getNowTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * "key:value" pairs joined by ','; "" for a null map.
     */
    public static String getMapToString(Map map) {
        // Example: a map of item to book gives "item:book", two entries give "a:1,b:2" in the
        // map's iteration order, and an empty map gives "" just like a null one.
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getKey()).append(":").append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * "appName;version": the app's label, or appName when it has none.
     */
    public static String getAppNameVer(Context context, String appName, String version) {
        // Example: appName "demo" and version "1.0" give "Label;1.0" when the app's label is
        // Label, or "demo;1.0" when the label is empty.
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (label != null && label.length() > 0) {
            appName = label.toString();
        }
        return appName + ";" + version;
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getDeviceResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a screen 1080 pixels wide and 1920 high gives "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getMobileOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * "wifi", "2G", "3G", "4G", or "unknown" for no network or another type.
     */
    public static String getNetName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at all the result is unknown.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return "unknown";
        }
        // Wi-Fi is decided by type before the subtype is read; any other network is judged by its
        // subtype alone.
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        switch (ni.getSubtype()) {
            case AnalyticsConstants.NETWORK_TYPE_GPRS:
            case AnalyticsConstants.NETWORK_TYPE_EDGE:
            case AnalyticsConstants.NETWORK_TYPE_CDMA:
            case AnalyticsConstants.NETWORK_TYPE_1xRTT:
            case AnalyticsConstants.NETWORK_TYPE_IDEN:
                return "2G";
            case AnalyticsConstants.NETWORK_TYPE_UMTS:
            case AnalyticsConstants.NETWORK_TYPE_EVDO_0:
            case AnalyticsConstants.NETWORK_TYPE_EVDO_A:
            case AnalyticsConstants.NETWORK_TYPE_HSDPA:
            case AnalyticsConstants.NETWORK_TYPE_HSUPA:
            case AnalyticsConstants.NETWORK_TYPE_HSPA:
            case AnalyticsConstants.NETWORK_TYPE_EVDO_B:
            case AnalyticsConstants.NETWORK_TYPE_EHRPD:
            case AnalyticsConstants.NETWORK_TYPE_HSPAP:
                return "3G";
            case AnalyticsConstants.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "unknown";
        }
    }

    /**
     * The MD5 of "appId:appKey", as lowercase hex.
     */
    public static String getAppIdAppKeyMD5(String appId, String appKey) {
        try {
            // The input is joined as appId:appKey before hashing, so callers can add parts inside
            // either argument.
            byte[] digest = MessageDigest.getInstance("MD5").digest((appId + ":" + appKey).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 prints as ff;
                // 16 digest bytes make 32 hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions for a missing digest or charset are wrapped unchecked, so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Wi-Fi MAC address, or "" when it cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // Any failure, or missing connection info or address, gives "", so the token can still
            // be built from the serial.
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * The token that names this device and app to the EMM server: the MD5 of the device's MAC
     * address and serial number with the app key.
     */
    public static String getWidgetSoftToken(Context context, String appKey) {
        // MAC and serial are concatenated as the appId part, so the digest covers
        // mac+serial:appKey; an unreadable MAC leaves only the serial in front of the key.
        return getAppIdAppKeyMD5(getMacAddress(context) + getSerialNumber(), appKey);
    }

    public static EMMWidgetStatus parseStartReportJsonResult(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        EMMWidgetStatus ws = new EMMWidgetStatus();
        // optString gives "" for an absent key, so no field of the result is null; text that is
        // not a JSON object throws JSONException.
        ws.status = json.optString("status");
        ws.info = json.optString("info");
        ws.widgetStatus = json.optString("widgetStatus");
        ws.appParam = json.optString("appParam");
        ws.widgetPlugins = json.optString("widgetPlugins");
        ws.widgetWnds = json.optString("widgetWnds");
        return ws;
    }

    /**
     * Saves the widget's status in the preferences saveData&lt;appId&gt;.
     */
    public static void saveWidgetStatus(Context context, EMMWidgetStatus ws, String msg, String url, WWidgetData widgetData) {
        // One preferences file per widget, named SP_SAVEDATA plus the appId; only ws.status is
        // written, under KEY_VERIFYAPP.
        SharedPreferences prefs = context.getSharedPreferences(AnalyticsConstants.SP_SAVEDATA + widgetData.m_appId,
                Context.MODE_PRIVATE);
        // commit writes synchronously before returning, so a read right afterwards sees the
        // status.
        prefs.edit().putString(AnalyticsConstants.KEY_VERIFYAPP, ws.status).commit();
    }
}
