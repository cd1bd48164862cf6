/*
 * Shows a small drop-down popup under an anchor view with two group actions, join and view
 * details, and reports the choice to an ActionListener. The constructor inflates the content and
 * wires both buttons, but the PopupWindow itself is built lazily on the first show call and then
 * reused for later shows. A click on either button calls the listener, if one is set, and then
 * dismisses the popup. setButtonsVisible can hide the join button and its separator line
 * beforehand, so that only the detail action remains.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

public class GroupActionPopup implements View.OnClickListener {

    /**
     * Callback for the two actions; a method runs once per matching button click, just before the
     * popup closes.
     */
    public interface ActionListener {
        void onJoinGroup();
        void onGroupDetail();
    }

    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private ViewGroup.LayoutParams layoutParams;
    private View anchorView;
    private TextView groupDetailBtn;
    private TextView joinGroupBtn;
    private View separateLine;
    private ActionListener actionListener;

    public GroupActionPopup(Context context, View anchor) {
        this.context = context;
        this.anchorView = anchor;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the size comes from the WRAP_CONTENT layoutParams built
        // below rather than from the XML root.
        contentView = inflater.inflate(R.layout.bbs_group_action_pop, null);
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews(contentView);
    }

    private void initViews(View view) {
        joinGroupBtn = (TextView) view.findViewById(R.id.join_group_btn);
        separateLine = view.findViewById(R.id.separate_line);
        groupDetailBtn = (TextView) view.findViewById(R.id.group_detail_btn);
        joinGroupBtn.setOnClickListener(this);
        groupDetailBtn.setOnClickListener(this);
        FontUtils.applyFont(context, joinGroupBtn, groupDetailBtn);
    }

    /**
     * Only the join button and its separator are toggled; the detail button stays visible either
     * way. The null checks cover ids that the layout does not provide.
     */
    public void setButtonsVisible(boolean visible) {
        if (visible) {
            if (joinGroupBtn != null) {
                joinGroupBtn.setVisibility(View.VISIBLE);
            }
            if (separateLine != null) {
                separateLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (joinGroupBtn != null) {
                joinGroupBtn.setVisibility(View.GONE);
            }
            if (separateLine != null) {
                separateLine.setVisibility(View.GONE);
            }
        }
    }

    public void show() {
        if (popupWindow == null) {
            // Created once and kept in the field, so later shows reuse the same window;
            // WRAP_CONTENT lets it size itself to the inflated content.
            popupWindow = new PopupWindow(contentView, layoutParams.width, layoutParams.height);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // A non-null background, together with outside-touchable and focusable, lets a touch
            // outside the popup or the back key close it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    public void dismiss() {
        if (popupWindow != null)  {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_group_btn:
                if (actionListener != null) {
                    actionListener.onJoinGroup();
                }
                break;
            case R.id.group_detail_btn:
                if (actionListener != null) {
                    actionListener.onGroupDetail();
                }
                break;
            default:
                break;
        }
        // Dismisses after every click, even for an id that matches neither button.
        this.dismiss();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
