/*
 * Holds process-wide EMM feature switches and collects usage data for reporting. startWithAppKey
 * stores the app id, key, root widget and context in static fields, and applies the decrypted
 * status flags through checkAppStatus. It then sets up or turns off the client certificate on
 * EMMHttpClient, and starts one AnalyticsThread or reuses the existing one. Host calls for views,
 * events and foreground/background changes append to lists and maps kept for reporting; endEvent
 * hands finished timed events to the thread's own map. getBaseMsg, getStartAuthorizeMsgEx and
 * getError build semicolon-separated records whose first field is an AnalyticsConstants flag.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.PEncryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsAgent {
    private static final String TAG = "EMMAnalysis";
    /**
     * Master switch: checkAppStatus clears it when the first status field is "0", and every
     * recorder below checks it before doing anything.
     */
    public static boolean startReport = true; // EMM enabled
    public static boolean widgetStatus = true;
    public static boolean widgetPush = true;
    public static boolean widgetParam = true;
    public static boolean widgetUpdate = true;
    public static boolean widgetAnalytics = true;
    public static boolean mam = true; // EMM MAM
	/**
	 * These false-by-default flags become true only when their status field is "1"; nothing in
	 * this class sets any flag back.
	 */
	public static boolean checkRoot = false; //check rooted
	public static boolean isCertificate = false;
	public static boolean isUpdateWidget = false;
    public static boolean mdmStatus = false;
    public static boolean mcmStatus = false;
    public static boolean isForceConnected = true; // force unlogin status
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsAgent sAnalyticsAgent;
    /**
     * Fallback for the "errorReport" preference when none has been stored yet.
     */
    private static boolean isErrorReport = true;
    private EUExEMM mEMM;
    public static String s_appId;
    public static String s_appKey;
    public static WWidgetData s_rootWgt;
    public static Context mContext;
    /**
     * The single shared reporting thread: startWithAppKey creates it or reuses it, and clear
     * finishes it and sets it to null.
     */
    static AnalyticsThread analyticsThread = null;
    private String m_updateInfo;
    /**
     * Click-event records from setEvent, already formatted as strings.
     */
    static List<String> m_showViewList = new ArrayList<String>();
    /**
     * Timed events keyed "eventId;label"; an entry is reused on later begins, so its m_clickNum
     * counts how often it was begun.
     */
    private static Map<String, Event> m_eventMap = new HashMap<String, Event>();
    private String m_appStartTime;
    /**
     * Wall-clock milliseconds of the last move to foreground; 0 means unset, which
     * initAppOnlineTime relies on.
     */
    private long m_appBecomeActiveTime;
    /**
     * Foreground seconds added up across background transitions and saved as "appTotalTime".
     */
    private long m_currentAppTime;

    public int m_strategy;
    public int m_status = AnalyticsConstants.REPORT_STRATEGY_NEW;

    /**
     * Each entry is [title, ref, start time, first_opener, time]; writers lock on the list itself,
     * so readers should too.
     */
    public List<String[]> startViewList = new ArrayList<String[]>();
    /**
     * Each entry is [title, why, time], locked the same way as startViewList.
     */
    public List<String[]> endViewList = new ArrayList<String[]>();

    public String certificatePsw = null;

    /**
     * Reacts only to event id 3 while a thread exists: it shows the thread's progress dialog and
     * unregisters itself, so that happens once per registration in startWithAppKey.
     */
    EUExEventListener eventListener = new EUExEventListener() {

        @Override
        public boolean onEvent(int eventId) {
            if (3 == eventId) {
                if (null != analyticsThread) {
                    analyticsThread.initProgressDialog();
                    if (mContext instanceof EBrowserActivity) {
                        ((EBrowserActivity) mContext)
                                .unRegisterAppEventListener(eventListener);
                    }
                }

            }
            return false;
        }
    };

    public AnalyticsAgent() {
    }

    public static AnalyticsAgent getInstance() {
        if (sAnalyticsAgent == null) {
            sAnalyticsAgent = new AnalyticsAgent();
        }
        return sAnalyticsAgent;
	}

    public void setEUExEMMInstance(EUExEMM plugin) {
        mEMM = plugin;
    }

    public EUExEMM getEUExEMMInstance() {
        return mEMM;
    }

    public void finishWidget(String appId, String wgtPath) {
        try {
            LogUtils.i("EMM", "finishWidget " + wgtPath);
            // Looks up the three-argument finishWidget first and passes false. If the lookup or
            // the call throws, it retries the two-argument form; failures of either are only
            // logged.
            Method method = mEMM.getClass().getMethod("finishWidget",
                    new Class[]{String.class, String.class, boolean.class});
            method.invoke(mEMM, new Object[]{appId, wgtPath, false});
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtility.log("finishWidget Exception: " + e.getClass().getName() + " " + e.getMessage());
            try {
                mEMM.getClass().getMethod("finishWidget",
                        new Class[]{String.class, String.class}).invoke(mEMM, new Object[]{appId, wgtPath});
            } catch (Exception e1) {
                e1.printStackTrace();
                AnalyticsUtility.log("finishWidget Exception: " + e1.getClass().getName() + " " + e1.getMessage());
            }
        }
    }

    /**
     * Start with appKey
     */
    public void startWithAppKey(String appKey, WWidgetData rootWgt, Context context) {
        LogUtils.i("EMM", "startWithAppKey");
        s_rootWgt = rootWgt;
        s_appKey = appKey;
        // Copies the key onto the root widget data, so code that reads rootWgt.m_appkey sees the
        // key passed here.
        s_rootWgt.m_appkey = s_appKey;
        s_appId = rootWgt.m_appId;
        mContext = context;

        // Must run before the startReport check and the certificate branch, because both read
        // flags that it sets.
        checkAppStatus(context, rootWgt.m_appId);

        if (!startReport) {
            //EMM is off, do not use the EMM
            LogUtils.i("EMM", "EMM off");
            return;
        }

        if (isCertificate) {
            LogUtils.i("EMMCertificate", "need certificate");
            // The certificate comes from the bundled assets by default, and from the app's files
            // directory when isUpdateWidget is set.
            String wgtPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
            if (isUpdateWidget) {
                wgtPath = context.getFilesDir().getPath() + "/widget/wgtRes/" + "clientCertificate.p12";
            }
            String password =  EUtil.getCertificatePsw(context,s_appId);
            EMMHttpClient.setCertificate(true,password,wgtPath,context);
        } else {
            EMMHttpClient.setCertificate(false,null,null,null);
        }


        // Only the first start on this instance records the time; later calls keep the first
        // value, which getBaseMsg reports.
        if (m_appStartTime == null) {
            m_appStartTime = AnalyticsUtility.getNowTime();
        }

        // A second start does not spawn a thread: it points the existing one at the new context
        // and resets its strategy flags.
        if (analyticsThread == null) {
            analyticsThread = new AnalyticsThread(context, this, mam, s_rootWgt);
            m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
            analyticsThread.start();
        } else {
            analyticsThread.m_activity = context;
            m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
            analyticsThread.strategyStartReport = false;
        }
        // register eventListener
        if (context instanceof EBrowserActivity) {
            ((EBrowserActivity) context).registerAppEventListener(eventListener);
        }
    }

    public static void checkAppStatus(Context context, String appId) {
        try {
            String appstatusStr  = ResoureFinder.getInstance().getString(context, "appstatus");
            Log.i(TAG, "appstatusStr: " + appstatusStr);
            byte[] bytes = HexStringToBinary(appstatusStr);
            // The app id is the decryption key input; the plaintext is then split on commas into
            // positional fields.
            byte[] appstatusDecryptBytes  = PEncryption.os_decrypt(bytes, bytes.length, appId);
            String appstatusDecrypt  = new String(appstatusDecryptBytes);
            Log.i(TAG, "appstatusDecrypt: " + appstatusDecrypt);
            String[] appStatusArrays = appstatusDecrypt.split(",");
            if (appStatusArrays == null || appStatusArrays.length == 0) {
                return;
            }
            //EMM on,widget status,widget update,widget param,
            //push,analytics,MAM,check root,certificate,
            //update widget,MDM,MCM,force connected
            if ("0".equals(appStatusArrays[0])) {
                startReport = false;
            } else {
                if ("0".equals(appStatusArrays[1])) {
                    widgetStatus = false;
                }
                if ("0".equals(appStatusArrays[2])) {
                    widgetUpdate = false;
                }
                if ("0".equals(appStatusArrays[3])) {
                    widgetParam = false;
                }
                if ("0".equals(appStatusArrays[4])) {
                    widgetPush = false;
                }
                if ("0".equals(appStatusArrays[5])) {
                    widgetAnalytics = false;
                }
                if ("0".equals(appStatusArrays[6])) {
                    mam = false;
                }
                if ("1".equals(appStatusArrays[7])) {
                    checkRoot = true;
                }
                if ("1".equals(appStatusArrays[8])) {
                    LogUtils.i("EMMCertificate", "isCertificate: true");
                    isCertificate = true;
                }
                if ("1".equals(appStatusArrays[9])) {
                    isUpdateWidget = true;
                }
                if ("1".equals(appStatusArrays[10])) {
                    mdmStatus = true;
                }
                if ("1".equals(appStatusArrays[11])) {
                    mcmStatus = true;
                }
                if ("0".equals(appStatusArrays[12])) {
                    LogUtils.i("EMMForce", "isForceConnected: false");
                    isForceConnected = false;
                }
            }

        } catch (Exception e) {
            Log.w("EMMStatus", e.getMessage(), e);
        }
    }

    private static String hexStr = "0123456789ABCDEF";

    /**
     * Each pair of characters becomes one byte, high nibble first: "1F" gives (1 << 4) | 15 = 31.
     * Only uppercase hex digits are in hexStr, and an odd trailing character is ignored.
     */
    public static byte[] HexStringToBinary(String hex) { // hex string to byte array
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (hexStr.indexOf(hex.charAt(i * 2)) << 4 | hexStr.indexOf(hex.charAt(i * 2 + 1)));
        }
        return result;
    }

    public void clear() {
        if (analyticsThread != null) {
            try {
                // Finishing, interrupting and then nulling the thread lets the next
                // startWithAppKey create a fresh one; mContext is cleared too, so the
                // context-dependent methods return early or null afterwards.
                analyticsThread.finish();
                analyticsThread.interrupt();
                analyticsThread = null;
                mContext = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initAppOnlineTime() {
        if (startReport) {
            // Sets the time only on the first call; setAppBecomeActive always overwrites it.
            if (m_appBecomeActiveTime == 0) {
                m_appBecomeActiveTime = System.currentTimeMillis();
            }
            Log.d(TAG, "initAppOnlineTime==" + m_appBecomeActiveTime);
        }
    }

    public void setAppBecomeActive() {
        if (startReport) {
            m_appBecomeActiveTime = System.currentTimeMillis();
            Log.d(TAG, "setAppBecomeActive==" + m_appBecomeActiveTime);
        }
    }

    public void setAppBecomeBackground() {
        if (startReport) {
            // Adds whole seconds since the last activation: active at 10000 ms and background at
            // 75500 ms adds 65. The total grows even when mContext is null, but it is saved only
            // when a context exists.
            m_currentAppTime = m_currentAppTime + (System.currentTimeMillis() - m_appBecomeActiveTime) / 1000;
            if (mContext == null) {
                return;
            }
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    AnalyticsConstants.m_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("appTotalTime", m_currentAppTime);
            editor.commit();
            Log.d(TAG, "setAppBecomeBackground m_currentAppTime  ==" + m_currentAppTime);
        }

    }

    public void updateWithAppId(String appId, String appKey, String channelCode) {
        if (startReport) {
            // Only stored, joined with semicolons; nothing in this class reads it back.
            m_updateInfo = appId + ";" + appKey + ";" + channelCode;
        }
    }

    public void setStartView(String viewTitle, String viewRef,
                             int first_opener, int time) {
        if (startReport) {
            String[] viewList = new String[5]; //[title, ref, now, first_opener, time]
            // An empty title becomes FIRST_OPENER, and an empty ref falls back to the chosen
            // title.
            viewList[0] = TextUtils.isEmpty(viewTitle) ? AnalyticsConstants.FIRST_OPENER : viewTitle;
            viewList[1] = TextUtils.isEmpty(viewRef) ? viewList[0] : viewRef;
            viewList[2] = AnalyticsUtility.getNowTime();
            viewList[3] = String.valueOf(first_opener);
            viewList[4] = String.valueOf(time);
            LogUtils.d(TAG, "setStartView == " + viewTitle + "==" + viewRef);
            synchronized (startViewList) {
                startViewList.add(viewList);
            }
        }
    }

    public void setEndView(String viewTitle, int why) {
        if (startReport) {
            // End records with an empty title are dropped.
            if (!TextUtils.isEmpty(viewTitle)) {
                String[] viewList = new String[3]; //[title, why, time]
                viewList[0] = viewTitle;
                viewList[1] = String.valueOf(why);
                viewList[2] = AnalyticsUtility.getNowTime();
                LogUtils.d(TAG, "setEndView == " + viewTitle);
                synchronized (endViewList) {
                    endViewList.add(viewList);
                }
            }
        }
    }

    public static void setEvent(String eventId, Map map) {
        if (startReport) {
            // Produces "2;eventId;now;[map]", with the map flattened by AnalyticsUtility.
            String event = AnalyticsConstants.eventClickFlag + ";"
                    + eventId + ";" + AnalyticsUtility.getNowTime() + ";[";
            event = event + AnalyticsUtility.getMapToString(map);
            event += "]";
            m_showViewList.add(event);
        }
    }

    public static void beginEvent(String eventId, String label, Map map) {
        if (startReport) {
            // A null label still yields a key, ending in ";null", because of string concatenation.
            Event event = m_eventMap.get(eventId + ";" + label);
            if (event == null) {
                event = new Event();
                m_eventMap.put(eventId + ";" + label, event);
            }
            event.m_type = AnalyticsConstants.eventDurationFlag;
            event.m_beginTime_int = System.currentTimeMillis();
            // Each begin bumps the count and overwrites the begin time and map, so the duration is
            // measured from the latest begin.
            event.m_clickNum++;
            event.m_dict = AnalyticsUtility.getMapToString(map);
        }
    }

    public static void endEvent(String eventId, String label) {
        if (startReport) {
            Event event = m_eventMap.get(eventId + ";" + label);
            if (event != null) {
                // Whole seconds since the latest begin. The entry stays in m_eventMap, and
                // analyticsThread must already exist when this runs.
                event.m_totalTime = (System.currentTimeMillis() - event.m_beginTime_int) / 1000;
                analyticsThread.m_eventMap.put(eventId + ";" + label, event);
            }
        }
    }

    public static void setErrorReport(boolean isErrorReport) {
        if (startReport) {
            AnalyticsAgent.isErrorReport = isErrorReport;
            // Needs mContext from startWithAppKey; the flag is kept in memory and also persisted,
            // and the persisted value wins in getErrorReportStatus.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    AnalyticsConstants.m_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("errorReport", isErrorReport);
            editor.commit();
        }
    }

    public String getError() {
        String errorStr = "";
        // Returns null when reporting is off, and an empty string when it is on but no report was
        // found.
        if (getErrorReportStatus() == false) {
            return null;
        }

        try {
            String pkgName = mContext.getPackageName();
            List<String> cmds = new ArrayList<String>();
            // Dumps (-d) the current AndroidRuntime error lines and exits instead of following the
            // log.
            cmds.add("logcat");
            cmds.add("-d");
            cmds.add("-v");
            cmds.add("time");
            cmds.add("-s");
            cmds.add("AndroidRuntime:E");
            cmds.add("-p");
            cmds.add(pkgName);
            String[] params = cmds.toArray(new String[cmds.size()]);
            Process process = Runtime.getRuntime().exec(params);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line;
            boolean isExceptionOccured = false;
            boolean isPackageOccured = false;
            Time time = new Time();
            time.setToNow();
            String dateTitle = null;
            line = bufferedReader.readLine();
            while (line != null) {
                // Skips logcat's buffer header lines.
                if (line.indexOf("------- beginning") > 0) {
                    line = bufferedReader.readLine();
                    continue;
                }
                // For lines with a "time tag(pid):" prefix, the text before the first '.' of that
                // prefix is a seconds-resolution timestamp. The first such timestamp, with the
                // current year in front, becomes dateTitle, and only the message after ")" and the
                // next character is kept.
                if (line.indexOf("):") > 0) {
                    int pos = line.indexOf(")");
                    String finalLine = line.substring(0, pos);
                    int posDot = finalLine.indexOf(".");
                    if (dateTitle == null) {
                        dateTitle = time.year + "-" + finalLine.substring(0, posDot);
                    }
                    line = line.substring(pos + 2);
                }

                if (line.indexOf("thread attach failed") < 0) {
                    errorStr += (line + "\n");
                }
                if (isExceptionOccured == false) {
                    String checkLine = line.toLowerCase();
                    if (checkLine.indexOf("exception") >= 0) {
                        isExceptionOccured = true;
                    }
                }
                if (isPackageOccured == false) {
                    if (line.indexOf(pkgName) >= 0) {
                        isPackageOccured = true;
                    }
                }
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            process.destroy();

            // A report is built only when text was collected, some line contains "exception" in
            // any case, and some line contains the package name.
            if (errorStr.length() > 0 && isExceptionOccured == true && isPackageOccured == true) {
                PackageManager packageManager = mContext.getPackageManager();
                try {
                    PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    String appVer = packInfo.versionName;
                    String model = Build.MODEL;
                    String systemVer = "Android " + Build.VERSION.RELEASE;
                    // Record layout: 5;date;app version;model;Android release;{log lines}.
                    errorStr = AnalyticsConstants.errorReportFlag + ";"
                            + dateTitle + ";"
                            + appVer + ";"
                            + model + ";"
                            + systemVer + ";" + "{" + errorStr + "}";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    errorStr = "";
                }

            } else {
                errorStr = "";
            }
        } catch (Exception e) {
            // reading the log failed: report nothing and keep the log
            return "";
        }

        try {
            // The log buffer is cleared only after a successful read, so the same crash is not
            // picked up again; a failed read returns earlier and leaves the log intact.
            String commandLine = "logcat -c";
            Runtime.getRuntime().exec(commandLine);
        } catch (Exception e1) {
        }

        return errorStr;
    }

    public boolean getErrorReportStatus() {
        if (mContext == null) {
            return false;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                AnalyticsConstants.m_app, Context.MODE_PRIVATE);
        // A stored preference wins; otherwise the in-memory isErrorReport is used.
        return sharedPreferences.getBoolean("errorReport", isErrorReport);
    }

    public String getBaseMsg() {
        if (mContext == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                AnalyticsConstants.m_app, Context.MODE_PRIVATE);

        // Fifteen semicolon-separated fields, starting with the base-message flag. It uses the
        // first start time and the saved total foreground seconds, and needs s_rootWgt from
        // startWithAppKey.
        String baseMsg = AnalyticsConstants.appBaseMsgFlag + ";"
                + s_appId + ";"
                + AnalyticsUtility.getAppNameVer(mContext, AnalyticsConstants.m_app, s_rootWgt.m_ver) + ";"
                + s_rootWgt.m_channelCode + ";"
                + Build.MODEL + ";"
                + "Android " + Build.VERSION.RELEASE + ";"
                + tm.getDeviceId() + ";"
                + AnalyticsUtility.getDeviceResolution(mContext) + ";"
                + AnalyticsUtility.getMobileOperatorName(mContext) + ";"
                + AnalyticsUtility.getNetName(mContext) + ";"
                + m_appStartTime + ";"
                + AnalyticsUtility.getAppIdAppKeyMD5(s_appId, s_appKey) + ";"
                + sharedPreferences.getLong("appTotalTime", 0) + ";"
                + AnalyticsUtility.getMacAddress(mContext) + ";"
                + AnalyticsUtility.getSerialNumber();

        return baseMsg;
    }

    public String getStartAuthorizeMsgEx(Context context, WWidgetData startWgt) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Preferences come from the static mContext while everything else uses the context
        // argument, so both must be non-null.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                AnalyticsConstants.m_app, Context.MODE_PRIVATE);
        StringBuilder baseMsg = new StringBuilder();
        // Unlike getBaseMsg, the fields come from the given widget and the current time, and it
        // adds the device token and manufacturer at the end.
        baseMsg.append(AnalyticsConstants.appBaseMsgFlag).append(";");
        baseMsg.append(startWgt.m_appId).append(";");
        baseMsg.append(startWgt.m_widgetName).append(";");
        baseMsg.append(startWgt.m_ver).append(";");
        baseMsg.append(startWgt.m_channelCode).append(";");
        baseMsg.append(Build.MODEL).append(";");
        baseMsg.append("Android ").append(Build.VERSION.RELEASE).append(";");
        baseMsg.append(tm.getDeviceId()).append(";");
        baseMsg.append(AnalyticsUtility.getDeviceResolution(context)).append(";");
        baseMsg.append(AnalyticsUtility.getMobileOperatorName(context)).append(";");
        baseMsg.append(AnalyticsUtility.getNetName(context)).append(";");
        baseMsg.append(AnalyticsUtility.getNowTime()).append(";");
        baseMsg.append(AnalyticsUtility.getAppIdAppKeyMD5(startWgt.m_appId, startWgt.m_appkey)).append(";");
        baseMsg.append(sharedPreferences.getLong("appTotalTime", 0)).append(";");
        baseMsg.append(AnalyticsUtility.getMacAddress(context)).append(";");
        baseMsg.append(AnalyticsUtility.getSerialNumber()).append(";");
        baseMsg.append(EMMUtility.getDeviceToken(context, AnalyticsConstants.m_app)).append(";");
        baseMsg.append(EMMUtility.getManufacturerName());
        return baseMsg.toString();
    }

    public static void widgetClose() {

    }

    /**
     * check the active network; without one, fall back to EMMHttpClient.isNetWork()
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, the result comes from EMMHttpClient.isNetWork(); otherwise it is
        // the active network's connected state.
        if (ni == null) {
            return EMMHttpClient.isNetWork();
        }

        return ni.isConnected();
    }

}
