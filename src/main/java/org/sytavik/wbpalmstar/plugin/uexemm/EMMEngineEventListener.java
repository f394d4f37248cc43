/*
 * Feeds engine lifecycle callbacks into the EMMAgent and AnalyticsAgent singletons fetched in the
 * constructor. Main-widget start initializes both agents with a decoded app key, while sub-widget
 * start launches a background thread that posts a startup report, stores the server's verdict and
 * may end the widget. Window, popup and app events become start and end view records on the
 * analytics agent, and app stop clears both agents. The report thread and showDialog share isRun,
 * isWait and curRetryTimes: showDialog either schedules a silent retry or shows a blocking dialog
 * on the UI thread, and the report thread waits until a button decides whether it loops again.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.EResources;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMEngineEventListener implements EngineEventListener {

    /**
     * Dialog kinds for showDialog: forbidden offers only an exit button, while network error is
     * first retried silently up to MaxRetryTimes times and then also offers restart.
     */
    private static final int TYPE_FORBIDDEN = 0;
    private static final int TYPE_NETWORK_ERROR = 1;
    private static final int MaxRetryTimes = 3;

    private EMMAgent emmAgent = null;
    private AnalyticsAgent analyticsAgent = null;

    /**
     * Set by showDialog for a silent retry or by the restart button, and read by the report loop
     * after its three-second pause.
     */
    private boolean isRun = false;
    /**
     * Written on the UI thread by the dialog buttons and polled by the report thread inside
     * showDialog; volatile makes the button's write visible to that polling loop.
     */
    private volatile boolean isWait = false;

    /**
     * Counts silent retries; reset to zero at each report start and by the restart button.
     */
    private int curRetryTimes = 0;

    public EMMEngineEventListener() {
        Log.d("EMMListener", "EMMEngineEventListener Be Created!!");

        emmAgent = EMMAgent.getInstance();
        analyticsAgent = AnalyticsAgent.getInstance();
    }

    @Override
    public void onWidgetStart(int type, WWidgetData m_data, Context m_context) {

        Log.d("EMMListener", "EMMEngineEventListener onWidgetStart");

        // Type 0 initializes both agents with the app key that EMMUtility.decodeStr derives from
        // the appkey string resource; type 1 starts the background startup report; other types are
        // ignored.
        switch (type) {
            case 0:
                String appKey = EMMUtility.decodeStr(EUExUtil.getString("appkey"));

                emmAgent.initialWithAppKey(appKey, m_data, m_context);
                analyticsAgent.startWithAppKey(appKey, m_data, m_context);

                break;

            case 1:
                subWidgetReport(m_data, m_context);

                break;

            default:
                break;
        }
    }

    @Override
    public void onWindowOpen(String windowName, String animitionName, String[] subWidgetNames) {

        Log.d("EMMListener", "EMMEngineEventListener onWindowOpen");

        // Records a start view for the window, then an end view for it with flag 1 and with flag 0
        // for each subwidget name; the numeric flags go unchanged to AnalyticsAgent.
        analyticsAgent.setStartView(windowName, animitionName, 0, 0);
        analyticsAgent.setEndView(windowName, 1);

        for (String name : subWidgetNames) {
            analyticsAgent.setEndView(name, 0);
        }
    }

    @Override
    public void onWindowClose(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets) {

        Log.d("EMMListener", "EMMEngineEventListener onWindowClose");

        // Close, back and forward run the same sequence and differ only in the flag given to
        // setEndView for the current window, 0 here and 1 in the other two.
        analyticsAgent.setEndView(currentWnd, 0);
        analyticsAgent.setStartView(currentWnd, pageName, 1, 0);

        // Both arrays must be non-null, since a for-each over null throws NullPointerException.
        for (String name : closeWnds) {
            analyticsAgent.setEndView(name, 0);
        }

        for (String name : showWidgets) {
            analyticsAgent.setStartView(pageName, name, 1, 1);
        }
    }

    @Override
    public void onWindowBack(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets) {

        Log.d("EMMListener", "EMMEngineEventListener onWindowBack");

        analyticsAgent.setEndView(currentWnd, 1);
        analyticsAgent.setStartView(currentWnd, pageName, 1, 0);

        for (String name : closeWnds) {
            analyticsAgent.setEndView(name, 0);
        }

        for (String name : showWidgets) {
            analyticsAgent.setStartView(pageName, name, 1, 1);
        }
    }

    @Override
    public void onWindowForward(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets) {

        Log.d("EMMListener", "EMMEngineEventListener onWindowForward");

        analyticsAgent.setEndView(currentWnd, 1);
        analyticsAgent.setStartView(currentWnd, pageName, 1, 0);

        for (String name : closeWnds) {
            analyticsAgent.setEndView(name, 0);
        }

        for (String name : showWidgets) {
            analyticsAgent.setStartView(pageName, name, 1, 1);
        }
    }

    @Override
    public void onPopupOpen(String currentWnd, String popupPageName) {

        Log.d("EMMListener", "EMMEngineEventListener onPopupOpen");

        analyticsAgent.setStartView(currentWnd, popupPageName, 0, 1);
    }

    @Override
    public void onPopupClose(String pageName) {

        Log.d("EMMListener", "EMMEngineEventListener onPopupClose");

        analyticsAgent.setEndView(pageName, 0);
    }

    @Override
    public void onAppResume(String currentWnd, String pageName, String[] showWidgets) {

        Log.d("EMMListener", "EMMEngineEventListener onAppResume");

        // Starts the current page and each shown widget before marking the app active, the mirror
        // of onAppPause, which ends views before marking it background.
        analyticsAgent.setStartView(currentWnd, pageName, 0, 0);

        for (String name : showWidgets) {
            analyticsAgent.setStartView(pageName, name, 0, 1);
        }
        analyticsAgent.setAppBecomeActive();
    }

    @Override
    public void onAppPause(String pageName, String bp, String[] pauseWnds) {

        Log.d("EMMListener", "EMMEngineEventListener onAppPause");

        analyticsAgent.setEndView(pageName, 2);
        for (String name : pauseWnds) {
            analyticsAgent.setEndView(name, 0);
        }
        analyticsAgent.setAppBecomeBackground();
    }

    @Override
    public void onAppStart(String pageName) {

        Log.d("EMMListener", "EMMEngineEventListener onAppStart");

        // Keeps only the name after the last slash when that slash is not the first character:
        // root/index.html becomes index.html, while /index.html stays whole because m is 0.
        int m = pageName.lastIndexOf('/');
        if (m > 0) {
            pageName = pageName.substring(m + 1);
        }
        analyticsAgent.setStartView(null, pageName, 0, 0);
        analyticsAgent.initAppOnlineTime();
    }

    @Override
    public void onAppStop() {

        Log.d("EMMListener", "EMMEngineEventListener onAppStop");

        // Background is reported before both agents are cleared, so the call still reaches an
        // analytics agent that has not been cleared.
        analyticsAgent.setAppBecomeBackground();

        emmAgent.clear();
        analyticsAgent.clear();
    }

    @Override
    public void setPushInfo(Context context, List sets) {

    }

    @Override
    public void getPushInfo(Context context, String messageId, String jsCallBack) {

    }

    @Override
    public void setPushState(Context context, int state) {

    }

    @Override
    public void delPushInfo(Context context, List sets) {

    }

    @Override
    public void onOther(int m, Object msg) {

        Log.d("EMMListener", "EMMEngineEventListener onOther");
    }

    private void subWidgetReport(final WWidgetData m_data, final Context m_activity) {

        Log.d("EMMListener", "EMMEngineEventListener widgetReport");

        // Resetting here gives each sub-widget start a fresh budget of MaxRetryTimes silent
        // retries.
        curRetryTimes = 0;

        // The report runs off the calling thread because it does network I/O and may block inside
        // showDialog waiting for the user.
        new Thread("AppCan-WidgetReport") {

            public void run() {

                do {
                    // Only a retry or a restart request keeps the loop going
                    isRun = false;
                    try {
                        StringBuilder sb = new StringBuilder();
                        // The URL is the report host string resource, then
                        // /widgetStartup/postData/, then the widget's soft token derived from its
                        // app key.
                        sb.append(ResoureFinder.getInstance().getString(m_activity, "widget_startup_report_host"));
                        sb.append("/widgetStartup/postData/");
                        sb.append(AnalyticsUtility.getWidgetSoftToken(m_activity, m_data.m_appkey));
                        String url = sb.toString();

                        String startAuthorizeMsgEx = analyticsAgent.getStartAuthorizeMsgEx(m_activity, m_data);

                        // An empty result is handled like a network failure; a non-empty one is
                        // parsed and saved before any status check, so the status is stored even
                        // if the user then exits.
                        String result = EMMHttpClient.sendPostData(startAuthorizeMsgEx, url, m_activity, m_data);
                        // 上报成功
                        if (!TextUtils.isEmpty(result)) {
                            EMMWidgetStatus ws = AnalyticsUtility.parseStartReportJsonResult(result);
                            AnalyticsUtility.saveWidgetStatus(m_activity, ws, startAuthorizeMsgEx, url, m_data);

                            // For status error with a non-empty info other than error, the
                            // forbidden dialog appears only under forced connection and otherwise
                            // a warning is logged; with an empty info or info equal to error, the
                            // appid exit message is always shown.
                            if ("error".equalsIgnoreCase(ws.status)) {
                                if (!TextUtils.isEmpty(ws.info) && !ws.info.equalsIgnoreCase("error")) {
                                    // 认证失败，点击退出后结束应用
                                    if (AnalyticsAgent.isForceConnected) {
                                        showDialog(m_activity, EResources.display_mamforbidden_msg, m_data,
                                                TYPE_FORBIDDEN);
                                    } else {
                                        Log.w("EMM SubWidgetReport", "Verify Cancelled ===Error Network");
                                    }
                                } else {
                                    showDialog(m_activity, ResoureFinder.getInstance().getString(m_activity, "exit_message_appid"), m_data,
                                            TYPE_FORBIDDEN);
                                }
                            }

                            // Separately from the status check, a widgetStatus of 000 with the
                            // widgetStatus switch on also shows a forbidden dialog, using info
                            // when usable; both dialogs can appear in one pass, each blocking
                            // until dismissed.
                            if (AnalyticsAgent.widgetStatus && "000".equalsIgnoreCase(ws.widgetStatus)) {
                                if (!TextUtils.isEmpty(ws.info) && !ws.info.equalsIgnoreCase("error")) {
                                    // 提示信息提示 中心服务器返回信息后返回提示信息
                                    showDialog(m_activity, ws.info, m_data, TYPE_FORBIDDEN);
                                } else {
                                    showDialog(m_activity, "该子应用暂停服务", m_data, TYPE_FORBIDDEN);
                                }
                            }

                            // Preferences are kept per app id; appParam is always written, blanked
                            // when widgetParam is off, while disablePlugins and disableWindows are
                            // written only when the server sends values, so earlier lists survive
                            // an empty field.
                            SharedPreferences prefs = m_activity.getSharedPreferences("saveData" + m_data.m_appId,
                                    Context.MODE_PRIVATE);
                            if (!AnalyticsAgent.widgetParam) {
                                ws.appParam = "";
                            }
                            prefs.edit().putString("appParam", ws.appParam).commit();

                            if (!TextUtils.isEmpty(ws.widgetPlugins)) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putString("disablePlugins", ws.widgetPlugins);
                                prefsEditor.commit();
                            }

                            if (!TextUtils.isEmpty(ws.widgetWnds)) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putString("disableWindows", ws.widgetWnds);
                                prefsEditor.commit();
                            }
                        } else {
                            // Without forced connection a failed report is only logged and the
                            // loop ends; with it, showDialog chooses between a silent retry and
                            // the error dialog.
                            if (AnalyticsAgent.isForceConnected) {
                                showDialog(m_activity, EResources.display_mamfail_msg, m_data, TYPE_NETWORK_ERROR);
                            } else {
                                Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions take the same path as an empty reply, so they also count
                        // against the retry budget.
                        e.printStackTrace();
                        AnalyticsUtility.log("EMM SubWidgetReport " + e.getMessage());
                        if (AnalyticsAgent.isForceConnected) {
                            showDialog(m_activity, EResources.display_mamfail_msg, m_data, TYPE_NETWORK_ERROR);
                        } else {
                            Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
                        }
                    }

                    try {
                        // The pause follows every pass, so a retry starts about three seconds
                        // after the failure that requested it.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (isRun);
            }
        }.start();

    }

    private void showDialog(final Context m_activity, final String text, final WWidgetData data, final int type) {

        LogUtils.i("EMM", "retry times == " + curRetryTimes);

        // With MaxRetryTimes 3 and the counter starting at 0, failures one to three each increment
        // it and set isRun for another pass; the fourth finds 3 and falls through to the dialog,
        // so the user sees it after four attempts.
        if (type == TYPE_NETWORK_ERROR && curRetryTimes < MaxRetryTimes) {
            curRetryTimes++;
            isRun = true;
            return;
        }

        // Set before the dialog is posted so the polling loop below cannot pass before a button
        // clears it; a context that is not an Activity gets no dialog and returns at once.
        isWait = true;
        if (m_activity instanceof Activity) {
            ((Activity) m_activity).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle(EResources.display_error_title).setMessage(text).setCancelable(false)
                            .setPositiveButton(EResources.display_button_exit, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    // Exit ends the widget through AnalyticsAgent.finishWidget and
                                    // stops the report loop.
                                    analyticsAgent.finishWidget(text, data.m_appId);
                                    isWait = false;
                                    isRun = false;
                                }
                            });

                    if (type == TYPE_NETWORK_ERROR) {
                        // Restart, offered only for network errors, restores the full retry budget
                        // and requests another pass.
                        builder.setNegativeButton(EResources.display_button_restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isWait = false;
                                isRun = true;
                                curRetryTimes = 0;
                                dialog.dismiss();
                            }
                        });
                    }

                    builder.show();
                }
            });

            // Holds the report thread, the caller here, in one-second sleeps until a button clears
            // isWait, so the loop's next check sees the isRun value that button set.
            while (isWait) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
