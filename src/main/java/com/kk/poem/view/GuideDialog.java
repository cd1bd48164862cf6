/*
 * Shows a full-screen, title-less dialog whose background is a guide image. Tapping it records
 * that the guide of the current type has been shown and notifies a GuideListener. Callers set the
 * background resource and one of the five GUIDE_TYPE values before calling show, which first
 * stretches the window to fill the screen. Any tap closes the dialog; an unset or unknown type
 * closes it without recording anything.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.poem.R;
import com.kk.poem.util.GuideHelper;

public class GuideDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private View backgroundView;

    public static final int GUIDE_TYPE_1 = 1;
    public static final int GUIDE_TYPE_2 = 2;
    public static final int GUIDE_TYPE_3 = 3;
    public static final int GUIDE_TYPE_4 = 4;
    public static final int GUIDE_TYPE_5 = 5;
    /**
     * -1 matches no GUIDE_TYPE constant, so until setGuideType is called a tap only dismisses the
     * dialog.
     */
    private int guideType = -1;
    private GuideListener guideListener;

    public interface GuideListener {
        void onGuideClick(int guideType);
    }

    public GuideDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.loading_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.guide_view_dialog_layout);
        // The back key can also close the dialog. onClick does not run then, so no guide is marked
        // as shown and the listener is not called.
        dialog.setCancelable(true);
        backgroundView = dialog.findViewById(R.id.guide_bg);
        backgroundView.setOnClickListener(this);
    }

    public void setBackgroundRes(int bgRes) {
        // Zero or negative ids are ignored, which leaves the layout's own background in place.
        if (bgRes > 0) {
            backgroundView.setBackgroundResource(bgRes);
        }
    }

    public void setGuideType(int guideType) {
        this.guideType = guideType;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backgroundView)) {
            // Each branch saves the shown flag before calling the listener, so the guide is
            // already recorded when the listener runs.
            if (guideType == GUIDE_TYPE_1) {
                GuideHelper.setGuideOneShown(context);
                if (guideListener != null) {
                    guideListener.onGuideClick(GUIDE_TYPE_1);
                }
            } else if (guideType == GUIDE_TYPE_2) {
                GuideHelper.setGuideTwoShown(context);
                if (guideListener != null) {
                    guideListener.onGuideClick(GUIDE_TYPE_2);
                }
            } else if (guideType == GUIDE_TYPE_3) {
                GuideHelper.setGuideThreeShown(context);
                if (guideListener != null) {
                    guideListener.onGuideClick(GUIDE_TYPE_3);
                }
            } else if (guideType == GUIDE_TYPE_4) {
                GuideHelper.setGuideFourShown(context);
                if (guideListener != null) {
                    guideListener.onGuideClick(GUIDE_TYPE_4);
                }
            } else if (guideType == GUIDE_TYPE_5) {
                GuideHelper.setGuideFiveShown(context);
                if (guideListener != null) {
                    guideListener.onGuideClick(GUIDE_TYPE_5);
                }
            }
        }
        this.dismiss();
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            // The window size is set before each show; adjustWindow also clears the decor padding
            // so the image reaches the screen edges.
            adjustWindow();
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void adjustWindow() {
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    public void setGuideListener(GuideListener guideListener) {
        this.guideListener = guideListener;
    }
}
