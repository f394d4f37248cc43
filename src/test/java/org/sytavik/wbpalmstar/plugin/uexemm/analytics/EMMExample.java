/*
 * Runs the analytics plug-in through one scripted app session under Robolectric and prints the
 * results instead of asserting them. An EMMServer listens on the port named by the
 * widget_startup_report_host resource. One EMMEngineEventListener receives every engine call in
 * order: first the root widget's start, window and popup moves and AnalyticsAgent events. Then a
 * sub widget starts on a second activity, and its dialog is accepted until that activity finishes.
 * Last come pause, resume and stop, and the printed counts include the resume line because the
 * server stops only after that line has arrived.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.emmserver.EMMServer;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;

/**
 * The example: plays the engine's part with the stand-ins from stubs/, against the EMM server
 * stand-in, and prints what the server received and what the plug-in saved.
 * Run it with: mvn -B -ntp test -Dtest=EMMExample
 */
@RunWith(RobolectricTestRunner.class)
public class EMMExample {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
        // URI.getPort gives -1 when the host string has no explicit port, and also for the empty
        // string returned when the resource is absent; the server's socket address then rejects
        // it.
        int port = URI.create(ResoureFinder.getInstance().getString(activity, "widget_startup_report_host")).getPort();
        // The app table is opened relative to the working directory, so the run must start from
        // the project root.
        EMMServer server = new EMMServer(port, new File("stubs/apps.properties"));
        // Each activity gets its own EUExEMM before its widget starts; the sub widget's activity
        // does the same below.
        new EUExEMM(activity);
        EMMEngineEventListener listener = new EMMEngineEventListener();

        System.out.println("engine: root widget rootApp starts");
        // The first argument is 0 here for the root widget and 1 for the sub widget below,
        // matching the printed lines.
        listener.onWidgetStart(0, EMMEngineEventListenerTest.widget("rootApp"), activity);
        listener.onAppStart("widget/index.html");
        listener.onWindowOpen("news", "push", new String[]{"newsList"});
        listener.onWindowForward("news", "detail.html", new String[0], new String[]{"comments"});
        listener.onWindowBack("detail", "news.html", new String[]{"comments"}, new String[0]);
        listener.onWindowClose("news", "index.html", new String[]{"newsList"}, new String[0]);
        listener.onPopupOpen("root", "menu");
        listener.onPopupClose("menu");
        AnalyticsAgent.setEvent("share", Collections.singletonMap("target", "mail"));
        AnalyticsAgent.beginEvent("read", "article1", Collections.singletonMap("words", "800"));
        // The pause sits between beginEvent and endEvent for the same event and label, so the
        // timed read spans at least one second.
        Thread.sleep(1000);
        AnalyticsAgent.endEvent("read", "article1");

        System.out.println("engine: sub widget pausedApp starts in its own page");
        EBrowserActivity subActivity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
        new EUExEMM(subActivity);
        listener.onWidgetStart(1, EMMEngineEventListenerTest.widget("pausedApp"), subActivity);
        // Polled rather than read at once, since getLatestAlertDialog stays null until the plug-in
        // has shown a dialog.
        EMMEngineEventListenerTest.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("plug-in dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the positive button is what finishes subActivity; the wait checks isFinishing
        // instead of assuming the finish has already run.
        EMMEngineEventListenerTest.waitFor("the sub widget to finish", () -> subActivity.isFinishing());
        System.out.println("engine: Exit pressed, sub widget finished: " + subActivity.isFinishing());

        listener.onAppPause("index.html", "", new String[0]);
        listener.onAppResume("root", "index.html", new String[0]);
        // The synchronized list is copied before streaming because server threads keep appending,
        // and iterating it unlocked can throw; the wanted line begins 0;root;index.html, where
        // root and index.html are the values just passed to onAppResume.
        EMMEngineEventListenerTest.waitFor("the analytics lines",
                () -> new ArrayList<String>(server.analyticsLines).stream().anyMatch(line -> line.startsWith("0;root;index.html;")));
        listener.onAppStop();
        server.stop();

        System.out.println("server received " + server.startReports.size() + " start reports and "
                + server.analyticsLines.size() + " analytics lines");
        // Each widget's data is read back from the preferences named saveData plus its app id.
        for (String appId : new String[]{"rootApp", "pausedApp"}) {
            SharedPreferences prefs = activity.getSharedPreferences("saveData" + appId, Context.MODE_PRIVATE);
            System.out.println("saved saveData" + appId + ": " + prefs.getAll());
        }
        System.out.println("saved app: appTotalTime = "
                + activity.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("appTotalTime", 0) + " s");
    }
}
