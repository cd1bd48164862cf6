/*
 * Scroller in which every startScroll call runs for one configured duration, 1200 ms unless
 * setDuration changes it, whatever duration the caller passes or leaves out. The constructors only
 * pass their arguments to Scroller.
 */
package com.kk.poem.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    /**
     * Duration in milliseconds used by both startScroll overloads; a new value applies only to
     * scrolls started after it is set.
     */
    private int duration = 1200;

    public DurationScroller(Context context) {
        super(context);
    }

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public DurationScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    // The requested duration is ignored in favour of the configured one.
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoreduration) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

}
