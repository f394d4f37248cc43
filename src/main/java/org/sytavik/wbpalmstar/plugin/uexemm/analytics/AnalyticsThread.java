/*
 * Runs one background loop per analytics session. On its first pass a mam thread sends the start
 * report. After that, each pass with analytics on and the network up joins AnalyticsAgent's view
 * lists, click list, the ended duration events in m_eventMap and any pending error into
 * newline-separated lines after the agent's base message, then posts them. Sent items are removed
 * only after a non-null reply, counted from the head of each list, so anything added during the
 * post waits for the next pass. initProgressDialog must run before a start report for the dialog
 * to appear.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMHttpClient;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Sends the root widget's start report, then, each pass, the base message and the messages that
 * AnalyticsAgent collected, one a line, until finish(). What a failed post carried is sent again
 * on the next pass.
 */
public class AnalyticsThread extends Thread {
    /**
     * Pause between two passes, in milliseconds.
     */
    private static final int PASS_INTERVAL = 5000;

    /**
     * Used for the network check, resources, the token and preferences; only when it is an
     * Activity do dialog calls go to its UI thread, otherwise no dialog is shown.
     */
    public volatile Context m_activity;
    /**
     * False until a pass takes it: that pass sets it and, on a mam thread, sends the start report,
     * so setting it back to false makes the next pass report again.
     */
    public volatile boolean strategyStartReport = false;
    /**
     * Ended duration events, keyed by "eventId;label".
     */
    public Map<String, Event> m_eventMap = new ConcurrentHashMap<String, Event>();

    private final AnalyticsAgent m_agent;
    private final boolean m_mam;
    private final WWidgetData m_rootWgt;
    /**
     * Read only at the top of each pass, so after finish() the thread may still sleep out its
     * pause and complete a post before it ends.
     */
    private volatile boolean m_finish = false;
    /**
     * Built on the UI thread by initProgressDialog; stays null when that was never called or the
     * context is not an Activity.
     */
    private ProgressDialog m_progressDialog;
    /**
     * An error text taken from the agent and not yet delivered; it is held across failed posts so
     * the same text is resent rather than fetching a new one, and cleared once a post gets a
     * reply.
     */
    private String m_error;

    public AnalyticsThread(Context context, AnalyticsAgent agent, boolean mam, WWidgetData rootWgt) {
        super("EMM-Analytics");
        m_activity = context;
        m_agent = agent;
        m_mam = mam;
        m_rootWgt = rootWgt;
    }

    @Override
    public void run() {
        while (!m_finish) {
            // A thread's first pass always finds this false, so a mam thread reports before its
            // first upload.
            if (!strategyStartReport) {
                strategyStartReport = true;
                if (m_mam) {
                    startReport();
                }
            }
            // A skipped pass leaves everything queued for a later one.
            if (AnalyticsAgent.widgetAnalytics && m_agent.isNetworkAvailable(m_activity)) {
                sendMessages();
            }
            try {
                // Passes start about five seconds apart, plus whatever time a post takes.
                Thread.sleep(PASS_INTERVAL);
            } catch (InterruptedException e) {
                // finish() interrupts the pause
            }
        }
    }

    public void finish() {
        m_finish = true;
    }

    /**
     * Makes the dialog that shows while the start report runs.
     */
    public void initProgressDialog() {
        // A plain Context cannot host a dialog, so the dialog is only built for an Activity.
        if (m_activity instanceof Activity) {
            final Activity activity = (Activity) m_activity;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_progressDialog = new ProgressDialog(activity);
                    m_progressDialog.setCancelable(false);
                }
            });
        }
    }

    private void showProgressDialog(final boolean show) {
        if (m_activity instanceof Activity) {
            ((Activity) m_activity).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A show or dismiss that runs before initProgressDialog's task has run finds
                    // null and does nothing.
                    if (m_progressDialog == null) {
                        return;
                    }
                    if (show) {
                        m_progressDialog.show();
                    } else {
                        m_progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private String getUrl(String path) {
        return ResoureFinder.getInstance().getString(m_activity, "widget_startup_report_host") + path
                + AnalyticsUtility.getWidgetSoftToken(m_activity, m_rootWgt.m_appkey);
    }

    /**
     * An "error" status finishes the root widget.
     */
    private void startReport() {
        // Shown before the post and dismissed in the finally block, so an empty reply or an
        // exception still closes it.
        showProgressDialog(true);
        try {
            String url = getUrl("/widgetStartup/postData/");
            String msg = m_agent.getStartAuthorizeMsgEx(m_activity, m_rootWgt);
            String result = EMMHttpClient.sendPostData(msg, url, m_activity, m_rootWgt);
            // No reply leaves the saved status untouched and the widget running.
            if (TextUtils.isEmpty(result)) {
                AnalyticsUtility.log("EMM StartReport: no reply");
                return;
            }
            // A reply that is not JSON throws here and lands in the catch, again without saving.
            EMMWidgetStatus ws = AnalyticsUtility.parseStartReportJsonResult(result);
            // The status is saved before the error check, so an error status is on record even
            // though the widget is finished.
            AnalyticsUtility.saveWidgetStatus(m_activity, ws, msg, url, m_rootWgt);
            if ("error".equalsIgnoreCase(ws.status)) {
                m_agent.finishWidget(ws.info, m_rootWgt.m_appId);
            }
        } catch (Exception e) {
            AnalyticsUtility.log("EMM StartReport " + e.getMessage());
        } finally {
            showProgressDialog(false);
        }
    }

    /**
     * Builds the body in a fixed order (start views, end views, click lines, duration events,
     * error) and remembers how many items it took from each list, so the removals after the post
     * delete exactly those.
     */
    private void sendMessages() {
        StringBuilder lines = new StringBuilder();
        int startViews = appendViews(lines, m_agent.startViewList, AnalyticsConstants.viewTransformFlag);
        int endViews = appendViews(lines, m_agent.endViewList, AnalyticsConstants.viewDurationFlag);
        int clickEvents;
        // Size and lines are taken under one lock so the count matches what was appended.
        synchronized (AnalyticsAgent.m_showViewList) {
            clickEvents = AnalyticsAgent.m_showViewList.size();
            for (int i = 0; i < clickEvents; i++) {
                lines.append('\n').append(AnalyticsAgent.m_showViewList.get(i));
            }
        }
        // Format: "3;eventId;label;totalSeconds;clickNum;[map]".
        Map<String, Event> durationEvents = new HashMap<String, Event>(m_eventMap);
        // Works on a snapshot, so an event ended during the post stays for the next pass. Example:
        // event read, label chapter1, 0 seconds, 1 click, dict page:3 gives
        // "3;read;chapter1;0;1;[page:3]".
        for (Map.Entry<String, Event> entry : durationEvents.entrySet()) {
            Event event = entry.getValue();
            lines.append('\n').append(event.m_type).append(';').append(entry.getKey()).append(';')
                    .append(event.m_totalTime).append(';').append(event.m_clickNum)
                    .append(";[").append(event.m_dict).append(']');
        }
        // A pending error is resent as it is; a new one is asked for only when none is pending,
        // and an empty one counts as none.
        if (m_error == null) {
            String error = m_agent.getError();
            m_error = TextUtils.isEmpty(error) ? null : error;
        }
        if (m_error != null) {
            lines.append('\n').append(m_error);
        }
        String baseMsg = m_agent.getBaseMsg();
        // With nothing to send, or no base message yet, the pass ends without a post and leaves
        // the lists as they are.
        if (lines.length() == 0 || baseMsg == null) {
            return;
        }
        // Every line already starts with a newline, so the base message forms the body's first
        // line.
        String result = EMMHttpClient.sendPostData(baseMsg + lines, getUrl("/analytics/postData/"), m_activity,
                m_rootWgt);
        // A null reply means the post failed; every item stays queued and goes out again on the
        // next pass.
        if (result == null) {
            return;
        }
        // Removal counts from the head, which relies on new items only ever being appended at the
        // end of these lists.
        removeFirst(m_agent.startViewList, startViews);
        removeFirst(m_agent.endViewList, endViews);
        removeFirst(AnalyticsAgent.m_showViewList, clickEvents);
        // remove(key, value) drops an entry only if it still maps to the same Event object, since
        // Event does not override equals; an event replaced during the post is kept.
        for (Map.Entry<String, Event> entry : durationEvents.entrySet()) {
            m_eventMap.remove(entry.getKey(), entry.getValue());
        }
        m_error = null;
    }

    /**
     * Appends each view as "flag;field;field…" and returns how many were appended.
     */
    private static int appendViews(StringBuilder lines, List<String[]> views, int flag) {
        // The lock covers both the append loop and size(), so the returned count is exactly the
        // number of views written.
        synchronized (views) {
            for (String[] view : views) {
                lines.append('\n').append(flag);
                for (String field : view) {
                    lines.append(';').append(field);
                }
            }
            return views.size();
        }
    }

    private static void removeFirst(List<?> list, int count) {
        synchronized (list) {
            // Clearing the subList view removes the first count elements from the backing list; a
            // count of 0 changes nothing.
            list.subList(0, count).clear();
        }
    }
}
