/*
 * Reads and writes the reading settings in the private poem_settings preferences. FontUtils takes
 * the saved font path from here on first use, and SettingsNotifier reads the traditional flag when
 * it tells screens to redraw.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reading settings chosen in the font screens: traditional characters on or off, and the
 * font in use ("system", the bundled "fonts/font_hwzs.ttf", or a downloaded font's file path).
 */
public class NetworkUtils2 {
    private static final String PREFS = "poem_settings";
    private static final String KEY_TRADITIONAL = "traditional_chinese";
    private static final String KEY_FONT_PATH = "font_path";
    /** The font used until another is chosen. */
    public static final String DEFAULT_FONT_PATH = "fonts/font_hwzs.ttf";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when texts are shown in traditional characters. */
    public static boolean isTraditionalChinese(Context context) {
        return prefs(context).getBoolean(KEY_TRADITIONAL, false);
    }

    public static void setTraditional(Context context, boolean traditional) {
        prefs(context).edit().putBoolean(KEY_TRADITIONAL, traditional).apply();
    }

    public static String getFontPath(Context context) {
        // Until setFontPath has run, this gives the bundled font, not "system".
        return prefs(context).getString(KEY_FONT_PATH, DEFAULT_FONT_PATH);
    }

    public static void setFontPath(Context context, String path) {
        // Saving alone leaves the cached Typeface unchanged; FontUtils.updateFont has to be called
        // for the new font to take effect.
        prefs(context).edit().putString(KEY_FONT_PATH, path).apply();
    }
}
