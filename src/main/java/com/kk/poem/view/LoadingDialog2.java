/*
 * Shows a loading dialog with a progress bar and a message text from bbs_loading_dialog, using the
 * loading_dialog style. The views are looked up once in the constructor, so setMessage works
 * before or after show. show and dismiss check isShowing, so repeated calls do nothing.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.poem.R;

public class LoadingDialog2 {

    private Context context;
    private Dialog dialog;
    private TextView messageView;
    private ProgressBar progressBar;

    /**
     * Defaults to false and is applied to the dialog only inside show().
     */
    private boolean cancelable;

    public LoadingDialog2(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bbs_loading_dialog);
        progressBar = (ProgressBar) dialog
                .findViewById(R.id.bbs_loading_loading_progressbar);
        messageView = (TextView) dialog
                .findViewById(R.id.bbs_loading_content_text);
    }

    /**
     * Setting any message hides the progress bar, and nothing in this class shows it again.
     */
    public void setMessage(int resId) {
        messageView.setText(resId);
        progressBar.setVisibility(View.GONE);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
        progressBar.setVisibility(View.GONE);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(cancelable);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

}
