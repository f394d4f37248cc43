/*
 * Drives the EMM plug-in end to end through EMMEngineEventListener on a Robolectric
 * EBrowserActivity. An EMMServer, or a failing HttpServer, listens on the port of the
 * widget_startup_report_host resource. Each test starts the root widget with onWidgetStart(0, …)
 * before anything else, then uses waitFor, which keeps the main looper running so the plug-in's
 * UI-thread work, such as dialogs and finishing, takes place. Results are read back from the
 * server's recorded lines, the preferences files and the shadow dialogs. tearDown stops the app
 * and the server, so the next test starts with no analytics thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.emmserver.EMMServer;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Start reports, views, online time, events, errors and their upload, through
 * EMMEngineEventListener as the engine calls it, against the EMM server
 * stand-in on the port that widget_startup_report_host names.
 */
@RunWith(RobolectricTestRunner.class)
public class EMMEngineEventListenerTest {

    private EBrowserActivity activity;
    private EMMEngineEventListener listener;
    private EMMServer server;
    private int port;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
        // Building the plug-in object registers it with AnalyticsAgent, which is how an error
        // status later finishes this activity.
        new EUExEMM(activity);
        listener = new EMMEngineEventListener();
        // The host resource fixes where the plug-in posts, so every server here must bind this
        // port.
        port = URI.create(ResoureFinder.getInstance().getString(activity, "widget_startup_report_host")).getPort();
    }

    @After
    public void tearDown() {
        // Stops the analytics thread so its passes do not carry into the next test.
        listener.onAppStop();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rootWidgetStartReportsAndSavesItsStatus() throws Exception {
        server = new EMMServer(port, new File("stubs/apps.properties"));
        listener.onWidgetStart(0, widget("rootApp"), activity);
        waitFor("the start report", () -> server.startReports.size() == 1);
        // The report's fields follow widget(): appId, then widget name, then version.
        assertTrue(server.startReports.get(0).startsWith("4;rootApp;rootApp widget;1.0;"));
        // The reply's status is saved under varifyApp in the file saveData plus the appId.
        waitFor("the saved status", () -> "ok".equals(prefs("saveDatarootApp").getString("varifyApp", null)));

        // engine event 3 makes the progress dialog, which shows while a restart reports again
        activity.dispatchAppEvent(3);
        listener.onWidgetStart(0, widget("rootApp"), activity);
        waitFor("the second start report", () -> server.startReports.size() == 2);
        waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // An ok status leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rootWidgetWithAnErrorStatusIsFinished() throws Exception {
        server = new EMMServer(port, new File("stubs/apps.properties"));
        listener.onWidgetStart(0, widget("unknownApp"), activity);
        // The error status asserted next is what makes the start report finish the widget.
        waitFor("the widget to finish", () -> activity.isFinishing());
        // Still saved, because saving comes before the error check.
        assertEquals("error", prefs("saveDataunknownApp").getString("varifyApp", null));
    }

    @Test
    public void subWidgetReplyIsSaved() throws Exception {
        server = new EMMServer(port, new File("stubs/apps.properties"));
        listener.onWidgetStart(0, widget("rootApp"), activity);
        listener.onWidgetStart(1, widget("subApp"), activity);
        SharedPreferences prefs = prefs("saveDatasubApp");
        // A sub widget's reply keeps more than the root's: app parameters and the disabled
        // plug-ins and windows as well as the status.
        waitFor("the sub widget's reply", () -> prefs.contains("disableWindows"));
        assertEquals("theme=blue", prefs.getString("appParam", null));
        assertEquals("uexCamera", prefs.getString("disablePlugins", null));
        assertEquals("payWnd", prefs.getString("disableWindows", null));
        assertEquals("ok", prefs.getString("varifyApp", null));
        // An accepted sub widget shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void subWidgetErrorShowsTheExitDialog() throws Exception {
        server = new EMMServer(port, new File("stubs/apps.properties"));
        listener.onWidgetStart(0, widget("rootApp"), activity);
        listener.onWidgetStart(1, widget("unknownApp"), activity);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResoureFinder.getInstance().getString(activity, "exit_message_appid"),
                shadowOf(dialog).getMessage().toString());
        // A refused sub widget is offered only the exit button.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // The positive button exits, which finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the widget to finish", () -> activity.isFinishing());
    }

    @Test
    public void subWidgetWithoutReplyRetriesThreeTimesThenOffersRestart() throws Exception {
        AtomicInteger reports = new AtomicInteger();
        // Answers every post with 500 and counts only subApp start reports, recognised by their
        // body prefix.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).startsWith("4;subApp;")) {
                    reports.incrementAndGet();
                }
                // A length of -1 sends no body, so every reply is empty.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        failing.start();
        try {
            listener.onWidgetStart(0, widget("rootApp"), activity);
            listener.onWidgetStart(1, widget("subApp"), activity);
            waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // Stopped in finally so the port is freed even when the wait times out; server stays
            // null, so tearDown skips it.
            failing.stop(0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Four reports means one attempt and three retries before the dialog appears.
        assertEquals(4, reports.get());
        assertEquals(EResources.display_mamfail_msg, shadowOf(dialog).getMessage().toString());
        // Restart sits on the negative button and exit on the positive one.
        assertEquals(EResources.display_button_restart, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the widget to finish", () -> activity.isFinishing());
    }

    @Test
    public void viewsAreKeptUntilTheServerTakesThem() throws Exception {
        listener.onWidgetStart(0, widget("rootApp"), activity);
        AnalyticsAgent agent = AnalyticsAgent.getInstance();
        listener.onAppStart("index/keep.html");
        listener.onWindowOpen("keepWnd", "slide", new String[]{"keepSub"});
        listener.onPopupOpen("keepWnd", "keepPop");
        listener.onPopupClose("keepPop");
        // a pass of the analytics thread fails while the server is down
        Thread.sleep(6000);
        // The failed pass kept the start views.
        assertFalse(agent.startViewList.isEmpty());

        // A server on the same port lets the next pass deliver.
        server = new EMMServer(port, new File("stubs/apps.properties"));
        waitFor("the views", () -> agent.endViewList.isEmpty() && agent.startViewList.isEmpty());
        List<String> lines = new ArrayList<String>(server.analyticsLines);
        // The body's first line is the base message, which begins like a start report.
        assertTrue(lines.get(0), lines.get(0).startsWith("4;rootApp;"));
        // Each line appears exactly once: the failed pass dropped nothing, and the successful pass
        // sent nothing twice.
        assertEquals(1, count(lines, "0;application;keep.html;"));
        assertEquals(1, count(lines, "0;keepWnd;slide;"));
        assertEquals(1, count(lines, "0;keepWnd;keepPop;"));
        assertEquals(1, count(lines, "1;keepWnd;1;"));
        assertEquals(1, count(lines, "1;keepSub;0;"));
        assertEquals(1, count(lines, "1;keepPop;0;"));
    }

    @Test
    public void onlineTimeIsSavedAndStopEndsTheThread() throws Exception {
        listener.onWidgetStart(0, widget("rootApp"), activity);
        listener.onAppStart("main.html");
        listener.onAppPause("main.html", "", new String[0]);
        // The first pause records the time since onAppStart; that total is the baseline.
        long before = prefs("app").getLong("appTotalTime", -1);

        listener.onAppResume("main.html", "main.html", new String[0]);
        // Just over one second, which the pause records as exactly one more whole second.
        Thread.sleep(1100);
        listener.onAppPause("main.html", "", new String[0]);
        assertEquals(before + 1, prefs("app").getLong("appTotalTime", -1));

        AnalyticsThread thread = AnalyticsAgent.analyticsThread;
        listener.onAppStop();
        // The thread may sleep out a five-second pause before it sees finish(), hence the
        // ten-second join.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // onAppStop also clears the static reference, so a later start builds a new thread.
        assertNull(AnalyticsAgent.analyticsThread);
    }

    @Test
    public void customEventsReachTheServer() throws Exception {
        server = new EMMServer(port, new File("stubs/apps.properties"));
        listener.onWidgetStart(0, widget("rootApp"), activity);
        // setEvent records one line with the current time; the begin and end that follow make a
        // duration event of 0 seconds and 1 click.
        AnalyticsAgent.setEvent("buy", Collections.singletonMap("item", "book"));
        AnalyticsAgent.beginEvent("read", "chapter1", Collections.singletonMap("page", "3"));
        AnalyticsAgent.endEvent("read", "chapter1");
        // Ending an event that never began adds nothing.
        AnalyticsAgent.endEvent("never", "begun");

        waitFor("the events", () -> count(server.analyticsLines, "3;read;chapter1;0;1;[page:3]") == 1);
        List<String> lines = new ArrayList<String>(server.analyticsLines);
        // The time part matches getNowTime's date and time, and the bracketed text comes from
        // getMapToString.
        assertEquals(1, lines.stream().filter(line -> line.matches("2;buy;[-0-9]+ [:0-9]+;\\[item:book]")).count());
        assertEquals(0, count(lines, "3;never;"));
    }

    @Test
    public void errorReportFollowsItsSetting() {
        listener.onWidgetStart(0, widget("rootApp"), activity);
        AnalyticsAgent agent = AnalyticsAgent.getInstance();

        // The setting is stored as errorReport in the app preferences, and while it is off
        // getError returns null.
        AnalyticsAgent.setErrorReport(false);
        assertFalse(prefs("app").getBoolean("errorReport", true));
        assertNull(agent.getError());

        AnalyticsAgent.setErrorReport(true);
        assertNotNull(agent.getError());
    }

    /**
     * appkey is appId plus Key and the name is appId plus widget, so reports can be matched by
     * prefix.
     */
    static WWidgetData widget(String appId) {
        WWidgetData data = new WWidgetData();
        data.m_appId = appId;
        data.m_appkey = appId + "Key";
        data.m_ver = "1.0";
        data.m_channelCode = "test";
        data.m_widgetName = appId + " widget";
        return data;
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static int count(List<String> lines, String prefix) {
        // Holds the list's lock while streaming it, so a line appended by the server thread cannot
        // break the count.
        synchronized (lines) {
            return (int) lines.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /**
     * Runs the main looper, where the plug-in's dialogs go, until the condition holds.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Twenty seconds covers several five-second analytics passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Without idling, the dialog and finish tasks posted to the UI thread never run under
            // Robolectric and the wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle runs tasks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
