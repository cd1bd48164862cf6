/*
 * Adds nothing beyond the layout constructor: swiping and paging come entirely from ViewPager.
 */
package com.kk.poem.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the audio download screen (downloaded / all audio): pages are switched by swiping
 * or by the tabs above it.
 */
public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
