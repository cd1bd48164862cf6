/*
 * Wraps an Android Dialog that offers up to three actions: publish a topic, publish poetry and
 * approve a topic. Each action is reported to a listener as the integer 0, 1 or 2. The constructor
 * inflates the layout and wires every click to this object. Callers then hide or show single
 * buttons, may refresh the labels through updateLabels, and call showDialog, which stretches the
 * window to full screen before showing it. Any click, including the close button, dismisses the
 * dialog after the listener has been told.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;

public class BbsCreateTopicDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private TextView createTopicButton, createPoetryButton, approveTopicButton;

    /**
     * May stay null. A click then only closes the dialog.
     */
    private OnTopicTypeSelectedListener listener;
    /**
     * The option is 0 for a topic, 1 for poetry and 2 for approval, matching the button that
     * onClick found.
     */
    public interface OnTopicTypeSelectedListener {
        public void onOptionSelected(int option);
    }

    public BbsCreateTopicDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bbs_create_topic_popwindow);
        dialog.setCancelable(true);

        initViews(dialog);
    }

    private void initViews(Dialog dialog) {
        // The close button matches none of the button branches in onClick, so it reaches only the
        // final dismissDialog call.
        View closeButton = dialog.findViewById(R.id.create_menu_close_btn);
        closeButton.setOnClickListener(this);
        
        createTopicButton = (TextView) dialog.findViewById(R.id.create_topic_btn);
        createPoetryButton = (TextView) dialog.findViewById(R.id.create_poetry_btn);
        approveTopicButton = (TextView) dialog.findViewById(R.id.approve_topic_btn);
        
        createTopicButton.setOnClickListener(this);
        createPoetryButton.setOnClickListener(this);
        approveTopicButton.setOnClickListener(this);
        
        // The font is applied here at construction and again on every updateLabels call.
        FontUtils.applyFont(context, createTopicButton, createPoetryButton, approveTopicButton);
    }
    
    public void showCreateTopic() {
        createTopicButton.setVisibility(View.VISIBLE);
    }
    
    public void hideCreateTopic() {
        createTopicButton.setVisibility(View.GONE);
    }
    
    public void showCreatePoetry() {
        createPoetryButton.setVisibility(View.VISIBLE);
    }
    
    public void hideCreatePoetry() {
        createPoetryButton.setVisibility(View.GONE);
    }
    
    public void showApproveTopic() {
    	approveTopicButton.setVisibility(View.VISIBLE);
    }
    
    public void hideApproveTopic() {
    	approveTopicButton.setVisibility(View.GONE);
    }
    
    public void setListener(OnTopicTypeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared with the stored button references. Any other view, such as
        // the close button, skips the listener.
        if (v.equals(createTopicButton)) {
            if (listener != null)
                listener.onOptionSelected(0);
        } else if (v.equals(createPoetryButton)) {
            if (listener != null)
                listener.onOptionSelected(1);
        } else if (v.equals(approveTopicButton)) {
        	if (listener != null) {
        		listener.onOptionSelected(2);
        	}
        }
        // Runs after the callback, so the listener still sees the dialog showing.
        dismissDialog();
    }

    /**
     * Reloads the three labels from resources. When ifMapToTw is true, each label goes through
     * converter, which must then be non-null because it is used without a check.
     */
    public void updateLabels(boolean ifMapToTw, ChineseConverter converter) {
        FontUtils.applyFont(context, createTopicButton, 
                createPoetryButton, approveTopicButton);
        
        String strTopic = context.getString(R.string.bbs_topic_publish);
        String strPoem = context.getString(R.string.bbs_publish_poetry);
        String strApprove = context.getString(R.string.bbs_approve_topic);
        if (ifMapToTw) {
        	strTopic = converter.toTraditional(strTopic);
        	strPoem = converter.toTraditional(strPoem);
        	strApprove = converter.toTraditional(strApprove);
        }
        createTopicButton.setText(strTopic);
        createPoetryButton.setText(strPoem);
        approveTopicButton.setText(strApprove);
    }
    
    /**
     * show the dialog
     */
    public void showDialog() {
        // The isShowing guard stops a second show. setFullScreenLayout runs before every show, so
        // the window attributes are set again each time.
        if (dialog != null && !dialog.isShowing()) {
            setFullScreenLayout();
            dialog.show();
        }
    }

    /**
     * dismiss the dialog
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    private void setFullScreenLayout() {
        Window win = dialog.getWindow();
        // Zeroing the decor padding lets the MATCH_PARENT size below fill the whole window with no
        // inset.
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
    }
}
