/*
 * Wraps a title-less Dialog that shows a title and a message. The setters only store values, and
 * show() pushes them into the views, so changes made after show() appear only on the next show().
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

public class LoadingDialog {
	private Dialog dialog;
	private Context context;
	private TextView contentTextView;
	private TextView loadingTextView;

	private String titleText, messageText;

	/**
	 * Defaults to false, so the dialog cannot be cancelled unless setCancelable(true) is called
	 * before show().
	 */
	private boolean cancelable;

	public LoadingDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		this.dialog.setContentView(R.layout.loading_dialog);
	}

	public void setTitleFromRes(int titleId) {
		titleText = context.getResources().getString(titleId);
	}

	public void setTitleText(String text) {
		this.titleText = text;
	}

	public void setMessageFromRes(int messageId) {
		messageText = context.getResources().getString(messageId);
	}

	public void setMessageText(String text) {
		this.messageText = text;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void show() {
		// Views are looked up on each show() call; they stay null until the first show.
		contentTextView = (TextView) dialog.findViewById(R.id.text_content);
		loadingTextView = (TextView) dialog.findViewById(R.id.text_loading);
		FontUtils.applyFont(context, contentTextView, loadingTextView);
		contentTextView.setText(titleText);
		loadingTextView.setText(messageText);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
