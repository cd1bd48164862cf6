/*
 * Builds its children in code: a TextView with the layout's text and left drawable, then a hidden
 * round badge. setSelect updates the selected state, background and text colour together.
 * showBadge and hideBadge only toggle the badge's visibility.
 */
package com.kk.poem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * A side-bar entry: an icon and a label (android:drawableLeft and android:text in the layout), a
 * highlight while it is the selected entry, and a red dot for news.
 */
public class SelectableTextButton extends LinearLayout {

    private final TextView textView;
    private final View badge;

    public SelectableTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.view_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setCompoundDrawablePadding(dp(10));
        // Reads the two attributes from the layout; getText(0) and getDrawable(1) follow the array
        // order, and each is null when the layout omits it.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.text, android.R.attr.drawableLeft});
        textView.setText(a.getText(0));
        setDrawableLeft(a.getDrawable(1));
        // The TypedArray is released as soon as both values are read.
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        badge = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getResources().getColor(R.color.view_badge));
        // An oval filled with the badge colour, 8 dp square, 6 dp right of the label.
        badge.setBackgroundDrawable(dot);
        LayoutParams badgeParams = new LayoutParams(dp(8), dp(8));
        badgeParams.leftMargin = dp(6);
        addView(badge, badgeParams);
        // GONE keeps the label alone until showBadge.
        badge.setVisibility(View.GONE);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates: at density 2, dp(12) is 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public TextView getSelectableTextView() {
        return textView;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setDrawableLeft(Drawable drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Highlights the entry while it stands for the page on show.
     */
    public void setSelect(boolean select) {
        setSelected(select);
        // The label's own selected state follows too, so selectors on its text or drawable react.
        textView.setSelected(select);
        // 0 makes the background transparent when deselected.
        setBackgroundColor(select ? getResources().getColor(R.color.view_pressed) : 0);
        textView.setTextColor(getResources().getColor(select ? R.color.view_accent : R.color.view_text));
    }

    public void showBadge() {
        badge.setVisibility(View.VISIBLE);
    }

    public void hideBadge() {
        badge.setVisibility(View.GONE);
    }
}
