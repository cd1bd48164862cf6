/*
 * Builds its content in code rather than from a layout: a horizontal row with even padding, a
 * label TextView that takes the spare width, and a fixed arrow. The label is filled once from
 * android:text in the XML attributes and can later be changed through setText or reached through
 * getItemTextView.
 */
package com.kk.poem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * A row of the user page (topics, groups, poetry, recordings): the label from android:text and an
 * arrow on the right.
 */
public class MineInfoItemView extends LinearLayout {

    private final TextView itemTextView;

    public MineInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);

        itemTextView = new TextView(context);
        itemTextView.setTextColor(getResources().getColor(R.color.view_text));
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Only android:text is read from the XML attributes, and the array is recycled right after
        // use.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        itemTextView.setText(a.getText(0));
        a.recycle();
        // Zero width with weight 1 gives the label all the space the arrow leaves, which keeps the
        // arrow at the right edge.
        addView(itemTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextColor(getResources().getColor(R.color.view_text_light));
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getItemTextView() {
        return itemTextView;
    }

    public void setText(CharSequence text) {
        itemTextView.setText(text);
    }
}
