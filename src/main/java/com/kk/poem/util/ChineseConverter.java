/*
 * A lazily created singleton wrapping the static ZhConverterUtil conversions. loadDictionary
 * forces the dictionaries to load with one throwaway conversion and turns a runtime failure into
 * an IOException. This lets a caller load them early and handle a failure there.
 */
package com.kk.poem.util;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

/**
 * Converts between simplified and traditional characters, phrase by phrase, with the OpenCC
 * dictionaries of opencc4j.
 */
public class ChineseConverter {
    private static ChineseConverter instance;

    public static synchronized ChineseConverter getInstance(Context context) {
        if (instance == null) {
            instance = new ChineseConverter();
        }
        return instance;
    }

    /** Loads the dictionaries now rather than on the first conversion. */
    public void loadDictionary() throws IOException {
        try {
            // The result is discarded; only the loading that this conversion triggers matters.
            ZhConverterUtil.toTraditional("汉");
        } catch (RuntimeException e) {
            throw new IOException("conversion dictionaries not readable", e);
        }
    }

    /** The text in traditional characters; null stays null. */
    public String toTraditional(String text) {
        // Empty text is returned unchanged without calling the library.
        return text == null || text.isEmpty() ? text : ZhConverterUtil.toTraditional(text);
    }

    /** The text in simplified characters; null stays null. */
    public String toSimplified(String text) {
        return text == null || text.isEmpty() ? text : ZhConverterUtil.toSimple(text);
    }
}
