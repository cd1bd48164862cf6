/*
 * Presents a bottom dialog of actions on one topic: delete, vote up, vote down and cancel. show
 * stores the topic id and pins the window to the bottom at full width. A button tap passes that id
 * to the OptionListener and then closes the dialog, which clears the id. Callers choose which vote
 * buttons appear through the show and hide option methods, each of which toggles a button together
 * with its divider line.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

public class TopicOptionsDialog implements View.OnClickListener {

    /**
     * onVote receives 1 from the up button and 0 from the down button.
     */
    public interface OptionListener {
        void onDelete(String topicId);
        void onVote(String topicId, int vote);
    }

    private Context context;
    private Dialog dialog;
    private TextView cancelBtn;
    private TextView deleteBtn;
    private TextView upBtn;
    private TextView downBtn;
    /**
     * Set by show and cleared by dismiss; a null or empty id blocks every listener call.
     */
    private String topicId;
    private View upLine;
    private View downLine;
    private OptionListener optionListener;

    public TopicOptionsDialog(Context context) {
        this.dialog = new Dialog(context, R.style.loading_dialog);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.group_topic_layout);
        this.dialog.setCancelable(true);
        this.context = context;
        deleteBtn = (TextView)dialog.findViewById(R.id.group_topic_delete_btn);
        upLine = dialog.findViewById(R.id.group_topic_up_line);
        upBtn = (TextView)dialog.findViewById(R.id.group_topic_up_btn);
        cancelBtn = (TextView)dialog.findViewById(R.id.group_topic_cancel_btn);
        downLine = dialog.findViewById(R.id.group_topic_down_line);
        downBtn = (TextView) dialog.findViewById(R.id.group_topic_down_btn);
        downBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        upBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        FontUtils.applyFont(this.context, deleteBtn, upBtn, cancelBtn, downBtn);
    }

    /**
     * Bottom gravity with MATCH_PARENT width makes the dialog span the lower edge of the screen,
     * with its height following the content.
     */
    private void setBottomWindow() {
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    public void showUpOptions() {
        upLine.setVisibility(View.VISIBLE);
        upBtn.setVisibility(View.VISIBLE);
    }

    public void hideUpOptions() {
        upLine.setVisibility(View.GONE);
        upBtn.setVisibility(View.GONE);
    }

    public void showDownOptions() {
        downLine.setVisibility(View.VISIBLE);
        downBtn.setVisibility(View.VISIBLE);
    }

    public void hideDownOptions() {
        downLine.setVisibility(View.GONE);
        downBtn.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Every branch closes the dialog, so each action fires at most once per show.
        if (v.equals(cancelBtn)) {
            this.dismiss();
        } else if (v.equals(deleteBtn)) {
            if (optionListener != null && !TextUtils.isEmpty(topicId)) {
                optionListener.onDelete(topicId);
            }
            this.dismiss();
        } else if (v.equals(upBtn)) {
            if (optionListener != null && !TextUtils.isEmpty(topicId)) {
                optionListener.onVote(topicId, 1);
            }
            this.dismiss();
        } else if (v.equals(downBtn)) {
            if (optionListener != null && !TextUtils.isEmpty(topicId)) {
                optionListener.onVote(topicId, 0);
            }
            this.dismiss();
        }
    }

    public void show(String topicId) {
        // Stored even when the dialog is already showing, so a second show call changes which
        // topic the buttons act on.
        this.topicId = topicId;
        if (dialog != null && !dialog.isShowing()) {
            setBottomWindow();
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // The id is cleared only when a visible dialog is closed through this method. A
            // back-key cancel skips this, so the old id stays until the next show replaces it.
            this.topicId = null;
        }
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }
}
