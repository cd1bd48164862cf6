/*
 * Builds its two children in code rather than from a layout: a centred label that takes all the
 * height left, and a 2dp line below it in the accent colour. The text and size are read from the
 * layout attributes, with 16sp when no size is given. select and deselect switch the line, the
 * label colour and the view's selected state together. The constructor leaves the tab deselected.
 */
package com.kk.poem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * A tab label with a line under it: select() shows the line and the accent colour, deselect()
 * hides the line. The label's android:text and android:textSize come from the layout.
 */
public class TextViewBottomLine extends LinearLayout {

    private final TextView textView;
    private final View line;

    public TextViewBottomLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.textSize, android.R.attr.text});
        // The attribute comes back in pixels, hence COMPLEX_UNIT_PX; the 16sp default is turned
        // into pixels too.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics())));
        textView.setText(a.getText(1));
        a.recycle();
        // Height 0 with weight 1 lets the label fill whatever the fixed-height line leaves.
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
        addView(textView, textParams);
        line = new View(context);
        line.setBackgroundColor(getResources().getColor(R.color.view_accent));
        int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));
        deselect();
    }

    public TextView getTextView() {
        return textView;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * Marks this tab as the current one.
     */
    public void select() {
        line.setVisibility(View.VISIBLE);
        textView.setTextColor(getResources().getColor(R.color.view_accent));
        setSelected(true);
    }

    public void deselect() {
        // INVISIBLE keeps the line's 2dp, so the label does not move when a tab is selected.
        line.setVisibility(View.INVISIBLE);
        textView.setTextColor(getResources().getColor(R.color.view_text));
        setSelected(false);
    }
}
