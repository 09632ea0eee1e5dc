/*
 * Dialog shown while the record button is held down, using the voice_dialog layout and a theme
 * chosen by the caller.
 */
package org.vv.classify;

import android.app.Dialog;
import android.content.Context;

/**
 * 按住录音时显示的对话框
 */
public class VoiceDialog extends Dialog {

	public VoiceDialog(Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.voice_dialog);
	}
}
