/*
 * Drags a WheelView of months with one down, one move and one up, and checks the current item and
 * the changes its listener reports. The wheel is laid out 500 px high inside a FrameLayout. Each
 * drag shifts the value by the rows crossed, with one change event per row. A cyclic wheel wraps
 * at the ends and a plain one stops. The last part checks that replacing the adapter clamps the
 * current item into the new list.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Dragging the date picker's wheel moves its value one item per row, wrapping when cyclic. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Only y differs between the three events, which share one x and one timestamp.
     */
    private static void drag(WheelView wheel, float from, float to) {
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, from, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, to, 0));
    }

    @Test
    public void draggingMovesTheValueAndTellsTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView months = new WheelView(activity, null);
        new FrameLayout(activity).addView(months);
        months.layout(0, 0, 100, 500);
        months.setAdapter(new NumberRange(1, 12));
        months.setCurrentItem(2);
        final List<String> changes = new ArrayList<String>();
        months.addChangingListener(new BirthDatePickerDialog.OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });

        // Rows are 100 px: two rows up brings two later months to the centre, 160 px settles on two.
        drag(months, 300, 140);
        assertEquals(4, months.getCurrentItem());
        // 250 px down brings the value back from 4 to 2.
        drag(months, 100, 350);
        assertEquals(2, months.getCurrentItem());
        // Each row passed gives its own change, old and new value, so two drags of two rows give
        // four entries.
        assertEquals("[2>3, 3>4, 4>3, 3>2]", changes.toString());

        // Only a cyclic wheel goes round from January to December; the other stops at January.
        months.setCurrentItem(0);
        // A 100 px drag down would move one month back, but the wheel is not cyclic, so it stays
        // at index 0, January.
        drag(months, 100, 200);
        assertEquals(0, months.getCurrentItem());
        months.setCyclic(true);
        drag(months, 100, 200);
        // Now cyclic, the same drag wraps from index 0 to 11, December.
        assertEquals(11, months.getCurrentItem());

        // A shorter list keeps the current item inside it (31st → February's 28th).
        WheelView days = new WheelView(activity, null);
        days.setAdapter(new NumberRange(1, 31));
        days.setCurrentItem(30);
        days.setAdapter(new NumberRange(1, 28));
        // Index 30 is past the end of 28 items, so it is clamped to the last index, 27.
        assertEquals(27, days.getCurrentItem());
    }
}
