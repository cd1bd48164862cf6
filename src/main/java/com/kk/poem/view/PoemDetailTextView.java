/*
 * Draws the activated state itself: setActivated swaps the text colour and invalidates, and onDraw
 * adds the accent bar after the text whenever isActivated holds.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * A button of the poem detail's function bar (text, notes, translation...): while activated it
 * shows the accent colour and a short bar under the label.
 */
public class PoemDetailTextView extends TextView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;

    public PoemDetailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(getResources().getColor(R.color.view_accent));
        // 2 dp in pixels; on a density-3 screen the bar is 6 px tall.
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        // Runs in the constructor, so the text colour starts as the plain text colour whatever
        // textColor the layout gives.
        setActivated(false);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setTextColor(getResources().getColor(activated ? R.color.view_accent : R.color.view_text));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isActivated()) {
            float w = getWidth();
            // The bar covers the middle half of the width, flush with the bottom: on a 200 px wide
            // view it runs from x 50 to 150.
            canvas.drawRect(w / 4, getHeight() - barHeight, w * 3 / 4, getHeight(), barPaint);
        }
    }
}
