/*
 * Wraps an Android Dialog using the bbs_alert_dialog layout as a two-button confirmation prompt.
 * The setters only store text, visibility and listeners. show() looks up the views, applies fonts,
 * fills in default texts and wires the clicks, so all configuration must happen before show().
 * Button clicks go through onClick here, which forwards to the stored listeners and decides
 * whether the dialog dismisses itself. Cancellation of the underlying dialog is forwarded through
 * onCancel.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

public class ConfirmDialog2 implements DialogInterface.OnCancelListener, View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private TextView messageView;
    private ImageView splitLine;
    private Button cancelButton;
    private Button okButton;

    private String title;
    private String cancelText;
    private String okText;
    /**
     * Both buttons are shown unless turned off; hiding either one also hides the split line.
     */
    private boolean showCancel = true;
    private boolean showOk = true;

    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;
    /**
     * Called when the underlying Dialog is cancelled, separately from the cancel button's
     * listener.
     */
    private DialogInterface.OnCancelListener cancelDismissListener;

    public ConfirmDialog2(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bbs_alert_dialog);
        this.context = context;
    }

    public void setTitle(int resId) {
        title = context.getResources().getString(resId);
    }

    public void setTitle(String message) {
        title = message;
    }

    public void setCancelText(int resId) {
        cancelText = context.getResources().getString(resId);
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    public void setOkText(int resId) {
        okText = context.getResources().getString(resId);
    }

    public void setOkText(String text) {
        okText = text;
    }

    public void setCancelVisible(boolean visible) {
        showCancel = visible;
    }

    public void setOkVisible(boolean visible) {
        showOk = visible;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelDismissListener = listener;
    }

    public void show() {
        TextView title = (TextView) dialog.findViewById(R.id.tips_text);
        messageView = (TextView) dialog.findViewById(R.id.text_content);
        splitLine = (ImageView) dialog.findViewById(R.id.image_split_line);
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        okButton = (Button) dialog.findViewById(R.id.button_ok);
        FontUtils.applyFont(context, title, messageView, cancelButton, okButton);

        // The stored title string is displayed in the content text view. The tips_text view, a
        // local that shadows the field, only receives the font here.
        messageView.setText(this.title);
        splitLine.setVisibility(View.VISIBLE);
        // Empty or null texts fall back to the no and yes strings at show time, and these defaults
        // are written back into the fields.
        if (TextUtils.isEmpty(this.cancelText)) {
            cancelText = context.getString(R.string.no);
        }
        if (TextUtils.isEmpty(this.okText)) {
            okText = context.getString(R.string.yes);
        }
        if (showCancel) {
            cancelButton.setText(this.cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            splitLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        if (showOk) {
            okButton.setText(this.okText);
            okButton.setVisibility(View.VISIBLE);
        } else {
            splitLine.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }
        // Both buttons always get this class as their listener, even when hidden.
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        dialog.setTitle(R.string.tips);
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    /**
     * Dismisses only while showing, so repeated calls have no effect.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelDismissListener != null) {
            cancelDismissListener.onCancel(dialog);
        }
    }

    /**
     * Cancel runs only its listener when one is set, and that listener must dismiss the dialog
     * itself; with no listener, cancel just dismisses. OK always dismisses after running its
     * listener, so the OK listener does not need to.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            } else {
                dismiss();
            }
        } else if (v.equals(okButton)) {
            if (okListener != null) {
                okListener.onClick(v);
            }
            dismiss();
        }
    }

}
