/*
 * Gives the recordings folder on external storage, creating it on demand, and wraps
 * ContentActivity's file copy so that its IOException is only logged.
 */
package org.vv.business;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.vv.classify.ContentActivity;

public class SDCardHelper {

	/**
	 * 录音目录 &lt;存储卡&gt;/&lt;包名&gt;/cache/，不存在时创建；以分隔符结尾，调用方直接拼接文件名
	 */
	public static String getCacheDir(String packageName) {
		File dir = new File(Environment.getExternalStorageDirectory(), packageName + File.separator + "cache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The trailing separator lets callers append a bare file name, such as an MD5 name plus
		// ".amr".
		return dir.getAbsolutePath() + File.separator;
	}

	public static void copyFile(File sourceFile, File targetFile) {
		try {
			// Callers get no result, and a failed copy shows only in the log.
			ContentActivity.copyFile(sourceFile, targetFile);
		} catch (IOException e) {
			Log.e("SDCardHelper", "复制失败！！！");
		}
	}
}
