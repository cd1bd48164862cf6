/*
 * Touches are intercepted and fed to a GestureDetector, whose scroll deltas move scrollOffset,
 * clamped to the content width, and request a new layout. onLayout rebuilds every child from the
 * adapter on each pass, placing them edge to edge from -scrollOffset and recomputing contentWidth,
 * which the next scroll is clamped against. Adapter changes and setAdapter also just request
 * layout, so what is shown comes only from scrollOffset and the adapter. Children are not culled
 * by visibility, so every item is measured and laid out on each pass.
 */
package com.kk.poem.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right (the template strip of the picture maker): every item of the
 * adapter is a child at its own width and the full height, the strip scrolls sideways by dragging,
 * and a tap reports the item to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels the strip is moved left, kept between 0 and contentWidth minus the view width.
     */
    private int scrollOffset;
    /**
     * Total width of all items as of the last layout; it stays 0 until the first layout.
     */
    private int contentWidth;
    private final GestureDetector detector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            removeAllViewsInLayout();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down is what lets the scroll and tap events of the same gesture
                // arrive.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the last X minus the current X, so dragging left gives a positive
                // value and moves the strip left.
                scrollBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child index equals adapter position because onLayout adds every item in order.
                // Only X is tested, since each child spans the full height.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops notifying this view before the new one is observed.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Old children are dropped and the scroll reset, so a new adapter never reuses views from
        // the previous one.
        removeAllViewsInLayout();
        scrollOffset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void scrollBy(int dx) {
        int max = Math.max(0, contentWidth - getWidth());
        // Example: with content 900 and width 400, max is 500, so an offset of 480 dragged by 50
        // gives 500. Content narrower than the view gives a max of 0, so it cannot scroll.
        scrollOffset = Math.max(0, Math.min(max, scrollOffset + dx));
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        int height = bottom - top;
        int count = adapter.getCount();
        // Children are handed back to the adapter as convert views, one per position.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int x = -scrollOffset;
        for (int i = 0; i < count; i++) {
            // The child that was at position i is offered back for position i, and if the count
            // grew, the new positions get null.
            View child = adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            // A fixed width is used exactly. WRAP_CONTENT and MATCH_PARENT are negative and let
            // the child choose its own width, so MATCH_PARENT does not fill the strip.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        // x ends at the total width minus scrollOffset, so adding the offset back gives the full
        // width whatever the scroll.
        contentWidth = x + scrollOffset;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The strip itself takes the touches, so a drag that starts on an item still scrolls.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
