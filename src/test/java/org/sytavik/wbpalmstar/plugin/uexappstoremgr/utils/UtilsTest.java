/*
 * Robolectric tests of the app-store log writer, MyUtils' file renames and lookups, and
 * AnalyticsAgent's hex parsing and app status check. Each test stands alone. The log test needs
 * mounted external storage, which it sets through the shadow environment before anything is
 * written.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;

/**
 * The log file, the file helpers and the app status.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void logFileGetsEachNonEmptyText() throws Exception {
        // Marks external storage mounted before LogUtils writes under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file name carries the current year and month, so the test builds it with the same
        // helper.
        File log = new File(Environment.getExternalStorageDirectory(),
                "widgetone/log/appstoremgr_log_" + LogUtils.getCurYearAndMonth() + ".log");

        LogUtils.o("first");
        LogUtils.o("");
        LogUtils.oe("install", new IllegalStateException("broken"));

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each non-empty entry is \r, a timestamp, \r and its text, so two entries split into five
        // parts with an empty first part; limit -1 keeps trailing empties, so the count also shows
        // nothing follows the last text, and the empty text added nothing.
        String[] parts = text.split("\r", -1);
        assertEquals(5, parts.length);
        assertEquals("", parts[0]);
        assertEquals("first", parts[2]);
        // oe writes the message, the exception class, its message and its cause, which is null
        // here.
        assertEquals("install Exception: java.lang.IllegalStateException Details:broken CauseBy: null", parts[4]);
        assertTrue(parts[1].matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"));
    }

    @Test
    public void renameChangesTheExtension() throws Exception {
        File dir = Files.createTempDirectory("rename").toFile();
        File tmp = new File(dir, "widget.tmp");
        assertTrue(tmp.createNewFile());

        // rename turns .tmp into .zip and moves the file; renameApk leaves a .zip as it is and
        // turns .download into .apk.
        File zip = MyUtils.rename(tmp);
        assertEquals(new File(dir, "widget.zip"), zip);
        assertTrue(zip.exists());
        assertFalse(tmp.exists());
        assertEquals(zip, MyUtils.renameApk(zip));

        File other = new File(dir, "app.download");
        assertTrue(other.createNewFile());
        assertEquals(new File(dir, "app.apk"), MyUtils.renameApk(other));
        // A file that does not exist gives null from both rename and getFileInputStream.
        assertNull(MyUtils.rename(new File(dir, "missing.tmp")));
        assertNull(MyUtils.getFileInputStream(new File(dir, "missing.tmp").getPath()));
    }

    @Test
    public void hiddenAppStatusKeepsTheDefaults() {
        // Each two hex digits make one byte, so "1F7F0" gives 31 and 127 and the odd trailing
        // digit is dropped.
        assertArrayEquals(new byte[]{31, 0x7F}, AnalyticsAgent.HexStringToBinary("1F7F0"));

        // With nothing stored for rootApp, the flags keep their defaults: start report, analytics
        // and forced connection on, certificate off.
        AnalyticsAgent.checkAppStatus(RuntimeEnvironment.getApplication(), "rootApp");

        assertTrue(AnalyticsAgent.startReport);
        assertTrue(AnalyticsAgent.widgetAnalytics);
        assertTrue(AnalyticsAgent.isForceConnected);
        assertFalse(AnalyticsAgent.isCertificate);
    }
}
