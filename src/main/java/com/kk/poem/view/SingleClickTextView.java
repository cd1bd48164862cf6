/*
 * With a listener set, every touch goes to the GestureDetector, which reports a single tap once it
 * can no longer become a double tap. Without a listener, the view handles touches as a plain
 * TextView.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A text view that reports a confirmed single tap (not the first tap of a double tap), as the
 * author line of the poem detail does.
 */
public class SingleClickTextView extends TextView {

    public interface OnSingleClickListener {
        void onSingleClick(View v);
    }

    private OnSingleClickListener singleClickListener;
    private final GestureDetector detector;

    public SingleClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // True on down keeps the rest of the gesture coming; otherwise the up that
                // completes the tap would never arrive.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onSingleClick(SingleClickTextView.this);
                }
                return true;
            }
        });
    }

    public void setOnTextClickListener(OnSingleClickListener listener) {
        singleClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (singleClickListener != null) {
            // The detector's result replaces TextView's own handling, so while a listener is set,
            // ordinary clicks and long presses never fire.
            return detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
