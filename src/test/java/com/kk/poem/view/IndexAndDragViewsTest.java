/*
 * Robolectric tests of two touch widgets: LetterListView, which reports the label under the
 * finger, and DragGridView, which can drag an item into a trash area. Synthetic MotionEvents go
 * through dispatchTouchEvent, and the listener callbacks append to the shared events list, whose
 * string form is compared at the end. The drag helper pauses the main looper past the long-press
 * timeout so that a drag can begin. Each grid test lays the grid out in a 300 px wide frame before
 * touching it.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The touch rules of the list index bar and the drag-to-trash grid. */
@RunWith(RobolectricTestRunner.class)
public class IndexAndDragViewsTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test;
     * one test clears it between its two drags.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Down time and event time are the same instant, and the meta state is 0.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void letterIndexReportsTheSectionUnderTheFingerOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LetterListView letters = new LetterListView(activity, null);
        // Lays the bar out 40 by 400 px, so its four labels share the height.
        letters.layout(0, 0, 40, 400);
        // Textbook labels in their list's order, not code-point order; 100 px each.
        letters.setListData(new String[] {"小\n学", "初\n中", "高\n中", "其\n他"});
        letters.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                events.add(s);
            }
        });
        // Trace: the press at y 150 reports "初中"; 190 stays on that label and reports nothing; 250
        // reports "高中"; 900, below the bar, reports the last label "其他"; the release adds nothing;
        // a new press at 10 reports "小学".
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 150));
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 190));
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 250));
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 900));
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 900));
        letters.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 10));
        assertEquals("[初\n中, 高\n中, 其\n他, 小\n学]", events.toString());
    }

    /**
     * Six items in three columns make two rows, and the 300 px frame gives each column about 100
     * px; idling the looper lays the grid out, so its children exist before any touch.
     */
    private DragGridView showGrid(boolean canDrag) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragGridView grid = new DragGridView(activity, null);
        grid.setNumColumns(3);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            items.add("topic " + i);
        }
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        grid.setCanDrag(canDrag);
        // Moves that reach y 750 or 800 fall inside the trash area, while 300 and 400 fall outside
        // it.
        grid.setTrashBinTopY(700);
        grid.setOnDragListener(new DragGridView.DragCallback() {
            public void onDragStart() {
                events.add("start");
            }

            public void onEnterTrash() {
                events.add("enter");
            }

            public void onLeaveTrash() {
                events.add("leave");
            }

            public void onDropToTrash(int position) {
                events.add("drop " + position);
            }

            public void onDragEnd() {
                events.add("end");
            }
        });
        return grid;
    }

    /** Presses the item at (x, y) long enough to pick it up, moves along ys, lets go at the last. */
    private void drag(DragGridView grid, float x, float y, float... ys) {
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // Waits 200 ms past the long-press timeout so the press can pick up the item before any
        // move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        for (float to : ys) {
            grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, to));
        }
        // Releases at the last y given, so ys must hold at least one value or the index is out of
        // range.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, ys[ys.length - 1]));
    }

    @Test
    public void itemDroppedOnTheTrashIsOfferedForDeletion() {
        DragGridView grid = showGrid(true);
        // The second child is at adapter position 1, which drop must report.
        View second = grid.getChildAt(1);
        float x = second.getLeft() + second.getWidth() / 2f;
        float y = second.getTop() + second.getHeight() / 2f;

        // Trace: 400 is outside the trash, 750 enters it, and 800 stays inside without a second
        // enter; releasing there drops position 1 and then ends.
        drag(grid, x, y, 400, 750, 800);
        assertEquals("[start, enter, drop 1, end]", events.toString());

        events.clear();
        // Trace: 750 enters the trash and 300 leaves it; releasing outside gives no drop, only
        // end.
        drag(grid, x, y, 750, 300);
        assertEquals("[start, enter, leave, end]", events.toString());
    }

    @Test
    public void withoutDragRightsALongPressPicksNothingUp() {
        DragGridView grid = showGrid(false);
        View first = grid.getChildAt(0);
        // With dragging turned off, the same long press and a move into the trash must produce no
        // callback at all.
        drag(grid, first.getWidth() / 2f, first.getHeight() / 2f, 800);
        assertEquals("[]", events.toString());
    }
}
