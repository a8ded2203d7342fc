/*
 * Owns one indeterminate, non-cancelable progress dialog and shows or dismisses it only from
 * handleMessage, so the dialog is touched on the thread whose Looper this handler was created
 * with. showDialog and hideDialog only post the matching message, which lets any thread call them;
 * the isShowing checks make repeated show or hide requests do nothing.
 */
package com.ixdalia.SlideOnDesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

public class ProgressDialogHandler extends Handler {
	
	private Context mContext;
	private ProgressDialog dialog;
	private Resources res;
	
	static final int MESSAGE_SHOW_DIALOG = 0x0A01;
	static final int MESSAGE_HIDE_DIALOG = 0x0A02;
	
	/**
	 * The dialog is built once here and reused for every show and hide, so it keeps this context
	 * for the handler's lifetime.
	 */
	ProgressDialogHandler(Context context) {
		mContext = context;
		res = mContext.getResources();
		dialog = new ProgressDialog(mContext);
		dialog.setTitle(R.string.hint_2w_title);
		dialog.setMessage(res.getString(R.string.pleasewait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SHOW_DIALOG:
			if (!dialog.isShowing())
				dialog.show();
			break;
			
		case MESSAGE_HIDE_DIALOG:
			if (dialog.isShowing())
				dialog.dismiss();
			break;
		}
	}
	
	public void showDialog() {
		Message msg = new Message();
		msg.what = MESSAGE_SHOW_DIALOG;
		this.sendMessage(msg);
	}

	public void hideDialog() {
		Message msg = new Message();
		msg.what = MESSAGE_HIDE_DIALOG;
		this.sendMessage(msg);
	}
}
