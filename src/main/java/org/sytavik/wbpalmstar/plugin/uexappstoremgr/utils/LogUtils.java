/*
 * Thin wrappers over android.util.Log, gated by static switches, plus a file logger that appends
 * timestamped entries to a monthly log file on the SD card. The exception helpers flatten an
 * exception into one line and route it through i, w or o. The file logger o builds its file name
 * from getCurYearAndMonth and each entry's stamp from getNowTime.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.BUtility;

public class LogUtils {
	private static final String TAG = "uexAppStoreMgr";
	/**
	 * Gates i, w, e and v, and through them the logcat copy made by o, ie and we; d has its own
	 * switch.
	 */
	static boolean isLog = true;
	static boolean isDebugLog = true;
	/**
	 * When false, o still writes its logcat line but skips the file.
	 */
	static boolean isLogOutput = true;

	public static void i(String tag, String text) {
		if (isLog) {
			Log.i(tag, text);
		}
	}

	public static void w(String tag, String text) {
		if (isLog) {
			Log.w(tag, text);
		}
	}

	public static void e(String tag, String text) {
		if (isLog) {
			Log.e(tag, text);
		}
	}

	public static void v(String tag, String text) {
		if (isLog) {
			Log.v(tag, text);
		}
	}

	public static void d(String tag, String text) {
		if (isDebugLog) {
			Log.d(tag, text);
		}
	}

	public static void o(String text) {
		i("appstoremgrlog", text);
		// The logcat copy is made first, so an empty text or a missing SD card still leaves a
		// logcat line.
		if (!isLogOutput || TextUtils.isEmpty(text)) {
			return;
		}
		if (!BUtility.sdCardIsWork()) {
			return;
		}
		String path = BUtility.getSdCardRootPath();
		StringBuilder sb = new StringBuilder();
		// The SD card root path is used as returned, so it supplies any trailing separator; the
		// directory and its parents are created on first use.
		sb.append(path).append("widgetone/log/");
		String developPath = sb.toString();
		File developFile = new File(developPath);
		if (!developFile.exists()) {
			developFile.mkdirs();
		}
		// One file per calendar month; getCurYearAndMonth does not pad the month, so March gives
		// appstoremgr_log_<year>_3.log.
		String logName = "appstoremgr_log_" + getCurYearAndMonth() + ".log";
		sb.delete(0, sb.length());
		sb.append(developPath).append(logName);
		File log = new File(sb.toString());
		BufferedWriter bw = null;

		try {
			if (!log.exists()) {
				log.createNewFile();
			}
			// Append mode keeps earlier entries; each entry is a carriage return, the time,
			// another carriage return and the text, with no line feed.
			bw = new BufferedWriter(new FileWriter(log, true));
			sb.delete(0, sb.length());
			sb.append("\r").append(getNowTime());
			sb.append("\r").append(text);
			bw.write(sb.toString());
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static void ie(String tag, String methodName, Exception e) {
		// Produces e.g. load Exception: java.io.IOException Details:timeout CauseBy: null, since
		// StringBuilder appends a null message or cause as the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(methodName);
		sb.append(" Exception: ");
		sb.append(e.getClass().getName());
		sb.append(" Details:");
		sb.append(e.getMessage());
		sb.append(" CauseBy: ");
		sb.append(e.getCause());
		String outputExceptionStr = sb.toString();
		i(tag, outputExceptionStr);
	}

	public static void we(String tag, String methodName, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append(methodName);
		sb.append(" Exception: ");
		sb.append(e.getClass().getName());
		sb.append(" Details:");
		sb.append(e.getMessage());
		sb.append(" CauseBy: ");
		sb.append(e.getCause());
		String outputExceptionStr = sb.toString();
		w(tag, outputExceptionStr);
	}

	public static void oe(String methodName, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append(methodName);
		sb.append(" Exception: ");
		sb.append(e.getClass().getName());
		sb.append(" Details:");
		sb.append(e.getMessage());
		sb.append(" CauseBy: ");
		sb.append(e.getCause());
		String outputExceptionStr = sb.toString();
		o(outputExceptionStr);
	}

	@SuppressWarnings("unused")
	public static int outputLogcatInfo(Context context) {
		int result = 1;// Shell exit code of 1 means failed(See UNIX)
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append("/AppCanDebug.log");
			String outputPath = sb.toString();
			ArrayList<String> cmds = new ArrayList<String>();
			// logcat -d dumps the current buffer and exits, and -f writes it to AppCanDebug.log
			// under external storage, so waitFor returns the exit code once the dump ends; result
			// stays 1 if exec or waitFor throws.
			cmds.add("logcat");
			cmds.add("-d");
			cmds.add("-f");
			cmds.add(outputPath);
			Process process = Runtime.getRuntime().exec(
					cmds.toArray(new String[cmds.size()]));

			result = process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getNowTime() {
		// Fields are not zero padded and month is zero-based, so 9:05:03 on the fourth day of the
		// first month gives <year>-1-4 9:5:3.
		Time now = new Time();
		now.setToNow();
		StringBuilder sb = new StringBuilder();
		sb.append(now.year).append("-");
		sb.append((now.month + 1)).append("-");
		sb.append(now.monthDay).append(" ");
		sb.append(now.hour).append(":");
		sb.append(now.minute).append(":");
		sb.append(now.second);

		return sb.toString();
	}

	public static String getCurYearAndMonth() {
		Time now = new Time();
		now.setToNow();
		StringBuilder sb = new StringBuilder();
		sb.append(now.year).append("_");
		sb.append((now.month + 1));
		return sb.toString();
	}

	/**
	 * Uses the fixed tag and the caller's flag rather than isDebugLog; logError below is not gated
	 * at all.
	 */
	public static void logDebug(boolean debug, String str) {
		if (debug) {
			Log.i(TAG, str);
		}
	}

	public static void logError(String str) {
		Log.e(TAG, str);
	}

	public static String getLineInfo() {
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		return ste.getFileName() + ": Line " + ste.getLineNumber() + ": ";
	}
}
