/*
 * Drop-down menu with source, report and delete buttons, anchored below a given view. The
 * constructor inflates the content and routes all three buttons to this object's onClick.
 * showPopup builds the PopupWindow on its first call and, when a converter is set, converts the
 * button labels to traditional or simplified script before showing it. A button tap calls the
 * matching Listener method, if a listener is set, and then closes the popup.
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
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;

public class VisitPoemSourcePopup implements View.OnClickListener {

    /**
     * Callbacks fired from onClick, one for each button.
     */
    public static interface Listener {
        void onDeleteArticle();

        void onReportArticle();

        void onVisitSource();
    }

    private Context context;
    private PopupWindow popupWindow;
    private ViewGroup.LayoutParams layoutParams;
    private View anchor;
    private View contentView;
    private TextView sourceButton, reportButton, deleteButton;
    private Listener listener;
    private ChineseConverter converter;

    public VisitPoemSourcePopup(Context c, View anchor) {
        context = c;
        this.anchor = anchor;
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.visit_poem_source_pop, null);
        // Wrap-content on both axes; used only to size the PopupWindow when it is created.
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bindViews(contentView);
    }

    private void bindViews(View contentView) {
        sourceButton = (TextView) contentView.findViewById(R.id.visit_source_btn);
        reportButton = (TextView) contentView.findViewById(R.id.report_article_btn);
        deleteButton = (TextView) contentView.findViewById(R.id.delete_article_btn);
        sourceButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        FontUtils.applyFont(context, sourceButton, reportButton, deleteButton);
    }

    /**
     * Optional; without a converter, showPopup leaves the labels unchanged.
     */
    public void setConverter(ChineseConverter converter) {
        this.converter = converter;
    }

    /**
     * This call is the only way the delete button is made visible here; its initial visibility
     * comes from the layout.
     */
    public void showDeleteButton() {
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideSourceButton() {
        sourceButton.setVisibility(View.GONE);
    }

    public void showPopup() {
        if (popupWindow == null) {
            // Created once and reused on every later call.
            popupWindow = new PopupWindow(contentView, layoutParams.width, layoutParams.height);
            // Outside touch, focus and a background drawable are set so that a touch outside the
            // window can dismiss it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        // The locale is checked on every show, and each label is converted from its current text,
        // so each call converts the result of the previous one.
        boolean useTraditional = NetworkUtils2.isTraditionalChinese(context);
        String text = sourceButton.getText().toString();
        if (converter != null) {
            if (useTraditional) {
                text = converter.toTraditional(text);
            } else {
                text = converter.toSimplified(text);
            }
        }
        sourceButton.setText(text);
        text = reportButton.getText().toString();
        if (converter != null) {
            if (useTraditional) {
                text = converter.toTraditional(text);
            } else {
                text = converter.toSimplified(text);
            }
        }
        reportButton.setText(text);
        text = deleteButton.getText().toString();
        if (converter != null) {
            if (useTraditional) {
                text = converter.toTraditional(text);
            } else {
                text = converter.toSimplified(text);
            }
        }
        deleteButton.setText(text);
        if (!popupWindow.isShowing()) {
            // Shown only if it is not already showing, directly below the anchor and offset 10 px
            // to the right of its left edge.
            popupWindow.showAsDropDown(anchor, 10, 0);
        }
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.visit_source_btn:
                if (listener != null) {
                    listener.onVisitSource();
                }
                break;
            case R.id.report_article_btn:
                if (listener != null) {
                    listener.onReportArticle();
                }
                break;
            case R.id.delete_article_btn:
                if (listener != null) {
                    listener.onDeleteArticle();
                }
                break;
        }
        dismissPopup();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
