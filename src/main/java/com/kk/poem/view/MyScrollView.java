/*
 * Adds swipe detection on top of normal scrolling. dispatchTouchEvent passes every event to a
 * GestureDetector before the ScrollView handles it. The detector's onFling sorts a fling into
 * left, right or up and reports it to the listener set through setOnGestureListener.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A scroll view that also reports swipes: a horizontal fling left or right, and an upward fling
 * once the content is scrolled to its end (the poem detail turns pages with them).
 */
public class MyScrollView extends ScrollView {

    public interface OnScrollGestureListener {
        void onSwipeLeft();

        void onSwipeUp();

        void onSwipeRight();
    }

    private OnScrollGestureListener gestureListener;
    private final GestureDetector detector;
    private final int minSwipeDistance;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four times the touch slop, so a short drag that only starts a scroll is not a swipe;
        // with a slop of 8 px, a swipe needs more than 32 px.
        minSwipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without a listener, or without the down event, the fling is left unhandled.
                if (gestureListener == null || e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Horizontal wins only at more than twice the vertical travel: dx = -100 with dy =
                // 40 is a left swipe, while dy = 60 falls through.
                if (Math.abs(dx) > Math.abs(dy) * 2 && Math.abs(dx) > minSwipeDistance) {
                    if (dx < 0) {
                        gestureListener.onSwipeLeft();
                    } else {
                        gestureListener.onSwipeRight();
                    }
                    return true;
                }
                // Up needs a negative dy and the content at its bottom, where
                // canScrollVertically(1) turns false; anywhere else the fling only scrolls.
                if (dy < -minSwipeDistance && Math.abs(dy) > Math.abs(dx) * 2
                        && !canScrollVertically(1)) {
                    gestureListener.onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnGestureListener(OnScrollGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, also those a child consumes.
        detector.onTouchEvent(ev);
        // The detector's result is ignored, so a recognised swipe still reaches the scroll view
        // and its children.
        return super.dispatchTouchEvent(ev);
    }
}
