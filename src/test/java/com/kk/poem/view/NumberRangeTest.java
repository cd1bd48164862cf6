/*
 * Checks NumberRange as a plain picker adapter: the count includes both ends, texts are formatted
 * by index from the minimum with null out of range, and the style counts the characters of the
 * widest value.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The number lists that the wheel pickers show. */
public class NumberRangeTest {

    @Test
    public void rangeIsInclusiveAndFormatted() {
        NumberRange range = new NumberRange(5, 12, "%02d");
        assertEquals(8, range.getCount());
        assertEquals("05", range.getText(0));
        assertEquals("12", range.getText(7));
        assertNull(range.getText(8));
        assertNull(range.getText(-1));
        assertEquals("7", new NumberRange(5, 12).getText(2));
    }

    @Test
    public void styleCountsTheWidestValueAndTheSign() {
        // -12 takes three characters, the sign and two digits, wider than 5.
        assertEquals(3, new NumberRange(-12, 5).getStyle());
        assertEquals(1, new NumberRange().getStyle());
    }
}
