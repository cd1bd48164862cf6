/*
 * Loads the converter's dictionary and converts a line each way. Punctuation passes through
 * unchanged, and null input gives null.
 */
package com.kk.poem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChineseConverterTest {

    @Test
    public void convertsBetweenSimplifiedAndTraditional() throws Exception {
        ChineseConverter converter = ChineseConverter.getInstance(RuntimeEnvironment.getApplication());
        // loadDictionary must run before any conversion.
        converter.loadDictionary();
        assertEquals("舉頭望明月，低頭思故鄉。", converter.toTraditional("举头望明月，低头思故乡。"));
        assertEquals("白发三千丈", converter.toSimplified("白髮三千丈"));
        assertNull(converter.toTraditional(null));
    }
}
