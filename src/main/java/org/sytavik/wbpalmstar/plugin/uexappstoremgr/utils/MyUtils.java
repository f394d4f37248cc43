/*
 * Renames files to a chosen extension and opens files for reading, reporting a missing or
 * unrenameable file through a null or unchanged return value.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MyUtils {


	/**
	 * @param tmpFile
	 * @return 把文件名的后缀修改为 .zip
	 */
	public static File rename(File tmpFile) {
		// A null or nonexistent input yields null, so callers must check the result before use.
		File desFile = null;
		if (null == tmpFile) {
			return desFile;
		}
		if (!tmpFile.exists()) {
			return desFile;
		}
		if (tmpFile.getAbsolutePath().endsWith(".zip")) {
			desFile = tmpFile;
			return desFile;
		}
		String path = tmpFile.getAbsolutePath();
		// Everything from the last dot on is replaced, so /d/pkg.tmp becomes /d/pkg.zip; if
		// renameTo fails the original File comes back, so a non-null result does not prove the
		// rename happened.
		path = path.substring(0, path.lastIndexOf("."));
		StringBuilder sb = new StringBuilder();
		sb.append(path);
		sb.append(".zip");
		path = sb.toString();
		File file = new File(path);
		if (tmpFile.renameTo(file)) {
			desFile = file;
		} else {
			desFile = tmpFile;
		}

		return desFile;
	}

	public static File renameApk(File tmpFile) {
		return rename(tmpFile, "apk");
	}


	public static File rename(File tmpFile, String type) {
		// Same steps as rename(File) with the caller's extension; a file already ending in .zip is
		// returned unchanged whatever type is passed, including through renameApk.
		File desFile = null;
		if (null == tmpFile) {
			return desFile;
		}
		if (!tmpFile.exists()) {
			return desFile;
		}
		if (tmpFile.getAbsolutePath().endsWith(".zip")) {
			desFile = tmpFile;
			return desFile;
		}
		String path = tmpFile.getAbsolutePath();
		path = path.substring(0, path.lastIndexOf("."));
		StringBuilder sb = new StringBuilder();
		sb.append(path);
		sb.append(".");
		sb.append(type);
		path = sb.toString();
		File file = new File(path);
		if (tmpFile.renameTo(file)) {
			desFile = file;
		} else {
			desFile = tmpFile;
		}
		return desFile;
	}

	public static FileInputStream getFileInputStream(String path) {
		// Null when the path is empty or the file cannot be opened; a returned stream belongs to
		// the caller, who must close it.
		FileInputStream fis = null;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return fis;

	}

}
