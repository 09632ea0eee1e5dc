/*
 * Appends one AMR take to the end of an existing recording, so that repeated takes build a single
 * file. The take's bytes are streamed through an 8 KB buffer into the recording, which is opened
 * for appending. Both streams are closed in the finally block, and failures are only logged, so
 * the caller gets no result either way.
 */
package org.vv.business;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 合并 AMR 录音
 */
public class AmrMergeTools {
	/** AMR 文件头 "#!AMR\n" 的长度 */
	private static final int HEADER_LENGTH = 6;

	/**
	 * 把 take 去掉文件头后的音频帧追加到 recording 末尾
	 */
	public void merge(File recording, File take) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(take));
			// The second argument true opens the recording in append mode, so its own header and
			// earlier frames stay in place.
			out = new BufferedOutputStream(new FileOutputStream(recording, true));
			// Dropping the take's six header bytes leaves only its frames. For example,
			// "#!AMR\nfirst" merged with "#!AMR\nsecond" gives "#!AMR\nfirstsecond".
			in.skip(HEADER_LENGTH);
			byte[] b = new byte[1024 * 8];
			int len;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			Log.e("AmrMergeTools", "合并失败！！！");
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("AmrMergeTools", "关闭失败！！！");
			}
		}
	}
}
