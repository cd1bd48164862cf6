/*
 * Keeps one Typeface in a static field shared by every screen. applyFont loads it lazily from the
 * font path saved in NetworkUtils2, and updateFont replaces it when another font is picked. Views
 * styled afterwards get the new font, while views styled earlier keep the old Typeface until
 * applyFont runs on them again.
 */
package com.kk.poem.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the font chosen in the font settings to text views.
 */
public class FontUtils {
    private static Typeface typeface;

    /** Sets the chosen font on each view; null views are skipped. */
    public static void applyFont(Context context, TextView... views) {
        if (typeface == null) {
            // The saved path is read only on the first call in a process, or on a call made while
            // typeface is still null.
            updateFont(context, NetworkUtils2.getFontPath(context));
        }
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }

    /**
     * Makes the font at path the one applied from now on: "system", an asset path ("fonts/...")
     * or a downloaded file. A file that can't be read gives the system font.
     */
    public static void updateFont(Context context, String path) {
        if ("system".equals(path)) {
            typeface = AppExitHelper.getSystemTypeface();
        } else if (path.startsWith("fonts/")) {
            typeface = AppExitHelper.loadAssetTypeface(context.getAssets(), path);
        } else {
            try {
                typeface = AppExitHelper.loadTypeface(path);
            } catch (RuntimeException e) {
                typeface = AppExitHelper.getSystemTypeface();
            }
        }
    }

    /**
     * The name a font is listed under, from its path. Fonts that come in both variants carry
     * "(简/繁)" unless shortName is set.
     */
    public static String getFontDisplayName(String fontPath, boolean shortName) {
        String[][] names = {{"font_hwzs", "华文中宋"}, {"font_ksj", "全新硬笔楷书"},
                {"SentyZHAO", "新蒂赵孟頫字体"}, {"ruifs", "锐字云字库仿宋体"}, {"ruikt", "锐字云字库楷体"},
                {"ruinb", "锐字云字库隶变体"}, {"ruiyt", "锐字云字库姚体"}};
        for (int i = 0; i < names.length; i++) {
            if (fontPath.contains(names[i][0])) {
                // The first match wins, and the first two entries never get the suffix. For
                // example, fonts/font_hwzs.ttf gives 华文中宋, while a path containing ruikt gives
                // 锐字云字库楷体(简/繁), or just 锐字云字库楷体 when shortName is set.
                return shortName || i < 2 ? names[i][1] : names[i][1] + "(简/繁)";
            }
        }
        return "系统默认字体";
    }
}
