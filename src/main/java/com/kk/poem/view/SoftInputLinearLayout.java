/*
 * Passes every size change of this layout to the single listener set, after LinearLayout has
 * handled it. A screen whose window resizes for the soft keyboard can then act on the new and old
 * width and height.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root of a screen with a reply box: when the soft keyboard opens or closes the window
 * resizes this layout, and the listener hears the new and old size.
 */
public class SoftInputLinearLayout extends LinearLayout {

    public interface SoftInputSizeListener {
        void onSoftInputSizeChanged(int w, int h, int oldw, int oldh);
    }

    private SoftInputSizeListener sizeListener;

    public SoftInputLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftInputSizeChangedListener(SoftInputSizeListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a listener the change is only laid out.
        if (sizeListener != null) {
            sizeListener.onSoftInputSizeChanged(w, h, oldw, oldh);
        }
    }
}
