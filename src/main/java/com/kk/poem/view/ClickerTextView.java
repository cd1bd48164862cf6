/*
 * While a listener is set, onTouchEvent hands every touch to a gesture detector instead of the
 * TextView's own handling. On a single tap, getOffsetAt turns the point into a character offset
 * through the text layout. Only a tap on a letter is reported, together with its one-character
 * range.
 */
package com.kk.poem.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A text view whose characters can be tapped: a tap on a character reports that character and its
 * place in the text to the OnTextClickListener (the poem text opens the dictionary popup).
 */
public class ClickerTextView extends TextView {

    /**
     * Receives the tapped character; start and end are its offsets in the text.
     */
    public interface OnTextClickListener {
        void onTextClick(View v, String textContent, int start, int end);
    }

    private OnTextClickListener textClickListener;
    private final GestureDetector detector;

    public ClickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true consumes the down event, so the rest of the gesture, and with it
                // the tap, reaches this view.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int offset = getOffsetAt(e.getX(), e.getY());
                CharSequence text = getText();
                // Character.isLetter passes CJK ideographs but not punctuation, spaces or digits,
                // so a tap on "，" reports nothing.
                if (textClickListener != null && offset >= 0 && offset < text.length()
                        && Character.isLetter(text.charAt(offset))) {
                    textClickListener.onTextClick(ClickerTextView.this,
                            String.valueOf(text.charAt(offset)), offset, offset + 1);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnTextClickListener(OnTextClickListener listener) {
        textClickListener = listener;
    }

    /**
     * The offset of the character under the point, or -1 when the point is beside the text.
     */
    int getOffsetAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return -1;
        }
        // The touch point is moved from view coordinates into layout coordinates by taking off the
        // padding and adding the scroll.
        int line = layout.getLineForVertical((int) y - getTotalPaddingTop() + getScrollY());
        float lineX = x - getTotalPaddingLeft() + getScrollX();
        // A point beyond the line's drawn text gives -1, for example a tap to the right of a short
        // last line.
        if (lineX < layout.getLineLeft(line) || lineX > layout.getLineRight(line)) {
            return -1;
        }
        int offset = layout.getOffsetForHorizontal(line, lineX);
        // getOffsetForHorizontal gives the nearest boundary; the character is the one the point
        // lies in.
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > lineX) {
            // Example: with 40 px characters, a tap at x 70 inside the second character (40..80)
            // gets the nearest boundary 80, which is offset 2. Since 80 > 70, the offset becomes
            // 1.
            offset--;
        }
        // The result can be the text's length at the very end, which onSingleTapUp rejects with
        // its length check.
        return offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (textClickListener != null) {
            // While a listener is set, the TextView's own touch handling (scrolling, selection,
            // links) never runs.
            return detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
