package com.kk.poem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.kk.poem.R;

/**
 * The index bar beside a list (A–Z initials of the authors, textbook labels): the entries are
 * shown in order from top to bottom, each in an equal slot, and touching or sliding over the bar
 * reports the entry under the finger whenever it changes.
 */
public class LetterListView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private String[] letters = new String[0];
    private OnTouchingLetterChangedListener letterListener;
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Sets the entries, shown in the order given (the callers pass them in their list's order). An
     * entry may hold line breaks to stand vertically.
     */
    public void setListData(String[] data) {
        letters = data.clone();
        touchedIndex = -1;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        letterListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        float slot = (float) getHeight() / letters.length;
        float lineHeight = paint.getFontSpacing();
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(getResources().getColor(i == touchedIndex ? R.color.view_accent : R.color.view_text));
            String[] lines = letters[i].split("\n");
            float top = slot * i + (slot - lineHeight * lines.length) / 2 - paint.ascent();
            for (int j = 0; j < lines.length; j++) {
                canvas.drawText(lines[j], getWidth() / 2f, top + j * lineHeight, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.length == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = (int) (event.getY() / getHeight() * letters.length);
                index = Math.max(0, Math.min(letters.length - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (letterListener != null) {
                        letterListener.onTouchingLetterChanged(letters[index]);
                    }
                    invalidate();
                }
                return true;
            default:
                touchedIndex = -1;
                invalidate();
                return true;
        }
    }
}
