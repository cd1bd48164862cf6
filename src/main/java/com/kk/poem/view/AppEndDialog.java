/*
 * A modal dialog with no title, an OK button and a close button, both handled by its own onClick.
 * Each button runs the listener set for it, or just dismisses the dialog when none has been set.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.kk.poem.R;

/**
 * App end dialog.
 */

public class AppEndDialog extends Dialog implements View.OnClickListener {
    private Button okButton;
    private ImageButton closeButton;
    private View.OnClickListener okListener;
    private View.OnClickListener closeListener;

    public AppEndDialog(@NonNull Context context) {
        this(context, R.style.loading_dialog);
    }

    /**
     * The back key and taps outside are both disabled, so the dialog only closes through one of
     * its two buttons or when code dismisses it.
     */
    public AppEndDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_end);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        okButton = (Button)findViewById(R.id.ok_button);
        closeButton = (ImageButton)findViewById(R.id.close_button);

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    public void setOkText(int resid) {
        okButton.setText(resid);
    }

    @Override
    public void onClick(View view) {
        // A supplied listener replaces the default dismiss rather than adding to it, so that
        // listener must dismiss the dialog itself if it should close.
        if(view.equals(okButton)) {
            if(okListener != null)
                okListener.onClick(view);
            else
                dismiss();
        }
        else if(view.equals(closeButton)) {
            if(closeListener != null)
                closeListener.onClick(view);
            else
                dismiss();
        }
    }
}
