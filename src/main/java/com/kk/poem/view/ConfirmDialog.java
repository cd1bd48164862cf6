/*
 * The constructor builds the dialog from its layout and routes both buttons to onClick. The
 * setters change the message, the button texts and the listeners before or after show. onClick
 * picks the confirm or the cancel listener by which button was pressed, runs it, and then
 * dismisses the dialog.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

/**
 * A message with a confirm and a cancel button. A button runs its listener, if one is set, and
 * then closes the dialog; back or a touch outside cancels it (OnCancelListener) unless
 * setCancelable(false).
 */
public class ConfirmDialog implements View.OnClickListener {

    private final Dialog dialog;
    private final TextView messageView;
    private final Button confirmButton;
    private final Button cancelButton;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_confirm_dialog);
        messageView = (TextView) dialog.findViewById(R.id.view_confirm_message);
        confirmButton = (Button) dialog.findViewById(R.id.view_confirm_ok);
        cancelButton = (Button) dialog.findViewById(R.id.view_confirm_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // FontUtils.applyFont is applied to the message and to both buttons.
        FontUtils.applyFont(context, messageView, confirmButton, cancelButton);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmText(int resId) {
        confirmButton.setText(resId);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Hides the cancel button, leaving a single confirm button.
     */
    public void setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // The isShowing check makes dismiss do nothing once the dialog is closed, for example when
        // a listener already closed it.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The choice is made by comparing the pressed view with confirmButton, and any other view
        // counts as cancel.
        View.OnClickListener listener = v == confirmButton ? confirmListener : cancelListener;
        if (listener != null) {
            listener.onClick(v);
        }
        // The dialog is dismissed after the listener runs. Because this is a dismiss and not a
        // cancel, the OnCancelListener doesn't run when the cancel button is pressed.
        dismiss();
    }
}
