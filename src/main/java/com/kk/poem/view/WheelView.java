/*
 * Draws a column of text rows centred on currentItem, with two lines framing the centre row, and
 * turns vertical drags into calls to setCurrentItem. setAdapter, setCyclic and setLabel configure
 * the wheel. Every change of the current item goes to the changing listeners. Each row is one
 * fifth of the view's height, and dragOffset shifts the drawing while a drag is still under one
 * row.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.kk.poem.R;

import java.util.LinkedList;
import java.util.List;

/**
 * A scroll wheel of the date picker: it shows the items of a TextListProvider around the current
 * one, and dragging it up or down moves the current item one row per item height. A cyclic wheel
 * wraps from the last item to the first; the label is drawn after the current item ("年").
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    /**
     * Text size of the items in pixels; 0 uses 18sp.
     */
    public int textSize;

    private TextListProvider adapter;
    private int currentItem;
    private boolean cyclic;
    private String label;
    private final List<BirthDatePickerDialog.OnWheelChangedListener> changingListeners =
            new LinkedList<BirthDatePickerDialog.OnWheelChangedListener>();

    private float lastTouchY;
    /**
     * Pixels the rows are shifted by the drag; after a move event is handled it is always less
     * than one row.
     */
    private float dragOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(TextListProvider adapter) {
        this.adapter = adapter;
        // A shorter list (a month with fewer days) keeps the current item inside it.
        int count = adapter == null ? 0 : adapter.getCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to the item and tells the changing listeners. Outside the list a cyclic wheel wraps
     * around and any other wheel stays where it is.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int count = adapter.getCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // The double modulo keeps negative indexes in range: with 12 items, -1 gives (-1 + 12)
            // % 12 = 11, and 12 gives 0.
            index = (index % count + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (BirthDatePickerDialog.OnWheelChangedListener listener : changingListeners) {
                // Listeners get the old and new index after currentItem has changed, so
                // getCurrentItem already returns the new one.
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(BirthDatePickerDialog.OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private float getItemTextSize() {
        return textSize > 0 ? textSize : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
    }

    private float getItemHeight() {
        // Before layout, when the height is 0, twice the text size is used instead; a 500 px view
        // gives 100 px rows.
        return getHeight() > 0 ? (float) getHeight() / VISIBLE_ITEMS : getItemTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of twice the text size, e.g. 18sp at a density of 3 gives 54 × 2 × 5
        // = 540 px, and resolveSize lets the parent limit that.
        int height = resolveSize((int) (getItemTextSize() * 2 * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        paint.setTextSize(getItemTextSize());
        paint.setColor(getResources().getColor(R.color.view_line));
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        int count = adapter.getCount();
        // Three rows on each side, one more than the two shown, so a row sliding in during a drag
        // is drawn before it arrives.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    // A non-cyclic wheel leaves the rows past its ends empty.
                    continue;
                }
                index = (index % count + count) % count;
            }
            String text = adapter.getText(index);
            if (i == 0 && label != null) {
                text = text + label;
            }
            paint.setColor(getResources().getColor(i == 0 ? R.color.view_accent : R.color.view_text_light));
            // Row i sits i rows from the centre, moved by the drag. Subtracting half of ascent
            // plus descent puts the middle of the text, not its baseline, on that point.
            float y = centerY + i * itemHeight + dragOffset - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(text, getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() <= 0) {
            return false;
        }
        float itemHeight = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragOffset = 0;
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // Dragging down brings the earlier items to the centre.
                while (Math.abs(dragOffset) >= itemHeight) {
                    int step = dragOffset > 0 ? -1 : 1;
                    int before = currentItem;
                    setCurrentItem(currentItem + step);
                    // At an end of a non-cyclic wheel the item cannot move, so the drag is dropped
                    // and the loop ends.
                    if (currentItem == before) {
                        dragOffset = 0;
                        break;
                    }
                    // Takes the row just passed out of the offset: a 250 px drag with 100 px rows
                    // moves two items and leaves 50.
                    dragOffset += step * itemHeight;
                }
                invalidate();
                break;
            default:
                // On release the wheel settles on the nearest item.
                if (Math.abs(dragOffset) > itemHeight / 2) {
                    // For example, 60 of 100 px counts as one more step, while 40 springs back.
                    setCurrentItem(currentItem + (dragOffset > 0 ? -1 : 1));
                }
                dragOffset = 0;
                invalidate();
                break;
        }
        // Every event is consumed while there are items, so the wheel gets the whole gesture.
        return true;
    }
}
