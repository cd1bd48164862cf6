/*
 * Stand-in for the status bar helper com.systembar.compat.helper.StatusBarCompat, which Maven Central
 * doesn't serve. The app calls it on Flyme before Android 6: it sets the translucent status bar
 * flag, and dark status bar icons through Flyme's own window flag (found by reflection; on other
 * systems that flag is absent and nothing changes).
 */
package com.systembar.compat.helper;

import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Status bar translucency and icon colour on Flyme.
 */
public class StatusBarCompat {

    public static void setTranslucent(Window window, boolean translucent) {
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Dark icons on a light status bar, through WindowManager.LayoutParams.meizuFlags. */
    public static void setDarkIcon(Window window, boolean dark) {
        WindowManager.LayoutParams params = window.getAttributes();
        try {
            int bit = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON").getInt(null);
            Field flags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            flags.setAccessible(true);
            int value = flags.getInt(params);
            flags.setInt(params, dark ? value | bit : value & ~bit);
            window.setAttributes(params);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not Flyme
        }
    }
}
