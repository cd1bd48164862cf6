/*
 * Replaces the height spec with AT_MOST and a very large size, so the grid measures every row
 * instead of fitting the parent's height.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid placed inside a scrolling list: it takes the full height of all its rows, so the
 * enclosing list scrolls it as one block.
 */
public class ScrollableGridView extends GridView {

    public ScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted by two because MeasureSpec keeps its top two bits for the mode;
        // Integer.MAX_VALUE itself would not fit as a size.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
