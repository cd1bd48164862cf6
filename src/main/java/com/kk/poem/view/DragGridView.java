/*
 * A drag is armed in the long-click listener, which records the pressed child and its position.
 * dispatchTouchEvent then drives it: it moves that child by translation rather than by relayout,
 * and compares the raw touch Y with trashBinTopY so enter and leave are reported only when they
 * change. Up or cancel resets the translation and state, reports a drop only for an up inside the
 * trash, and sends the grid a synthetic cancel. While dragView is set, the grid's own scrolling
 * and clicks receive none of the moves.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose items can be dragged to a trash bar at the bottom of the screen: a long press picks
 * the item up (when dragging is allowed), the item follows the finger, and letting go below the
 * trash bar's top edge hands its position to DragCallback.onDropToTrash.
 */
public class DragGridView extends GridView {

    /**
     * The steps of a drag, in order: start, enter/leave the trash any number of times, the drop
     * into the trash (only when released there), end.
     */
    public interface DragCallback {
        void onDragStart();

        void onEnterTrash();

        void onLeaveTrash();

        void onDropToTrash(int position);

        void onDragEnd();
    }

    private boolean canDrag;
    private DragCallback dragCallback;
    /** Top of the trash bar in screen coordinates; 0 before it is known. */
    private int trashBinTopY;

    /**
     * Non-null exactly while a drag is under way; it decides whether dispatchTouchEvent handles
     * the drag or passes events to the grid.
     */
    private View dragView;
    private int dragPosition = INVALID_POSITION;
    private boolean inTrash;
    private float downX;
    private float downY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false lets the long press fall through to the grid's normal handling
                // when dragging is off.
                if (!canDrag) {
                    return false;
                }
                dragView = view;
                dragPosition = position;
                inTrash = false;
                if (dragCallback != null) {
                    dragCallback.onDragStart();
                }
                return true;
            }
        });
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public void setOnDragListener(DragCallback callback) {
        dragCallback = callback;
    }

    public void setTrashBinTopY(int y) {
        trashBinTopY = y;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded for every gesture, before the drag check, because the long press that starts a
        // drag comes later in the same gesture and the translation is measured from this point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // Outside a drag the grid behaves normally, and that normal handling is what detects the
        // long press that starts a drag.
        if (dragView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(ev.getX() - downX);
                dragView.setTranslationY(ev.getY() - downY);
                // Uses raw screen Y to match trashBinTopY's screen coordinates, and while
                // trashBinTopY is still 0 nothing counts as over the trash. Example: with the bar
                // top at 1700, a finger at raw Y 1720 is over it and one at 1690 is not.
                boolean overTrash = trashBinTopY > 0 && ev.getRawY() >= trashBinTopY;
                if (overTrash != inTrash) {
                    inTrash = overTrash;
                    if (dragCallback != null) {
                        if (inTrash) {
                            dragCallback.onEnterTrash();
                        } else {
                            dragCallback.onLeaveTrash();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragView.setTranslationX(0);
                dragView.setTranslationY(0);
                dragView = null;
                if (dragCallback != null) {
                    // A cancel never drops, even over the trash, and onDragEnd follows in both
                    // cases, after any drop.
                    if (inTrash && ev.getAction() == MotionEvent.ACTION_UP) {
                        dragCallback.onDropToTrash(dragPosition);
                    }
                    dragCallback.onDragEnd();
                }
                inTrash = false;
                dragPosition = INVALID_POSITION;
                // The grid's own press handling ends too, so no click follows the drop.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                break;
            default:
                break;
        }
        // Every event during a drag is consumed here, so the grid neither scrolls nor selects
        // while an item is carried.
        return true;
    }
}
