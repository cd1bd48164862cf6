/*
 * Adjusts the status bar across platform versions and vendor systems: on API 23 and above it uses
 * standard window flags and system UI visibility; below that it checks for MIUI, then Flyme, and
 * does nothing on other systems. setLightStatusBar changes how the bar background is drawn, and
 * setDarkStatusBarIcons switches the icon colour through the matching mechanism. Both choose their
 * branch in the same order, so an API 23 device running MIUI takes the standard path.
 */
package com.kk.poem.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.StoragePaths;
import com.systembar.compat.helper.StatusBarCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarHelper {
    private static final String TAG = "SystemBarTintManager";

    /**
     * light true gives a translucent bar on MIUI and on Flyme; on API 23 and above the flag is
     * ignored and the transparent setup is always applied.
     */
    public static void setLightStatusBar(boolean light, Activity anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTransparentStatusBar(light, anchor);
        } else if (StoragePaths.isMiui) {
            setTranslucentStatusBar(light, anchor);
        } else if (DeviceUtils.isFlyme()) {
            StatusBarCompat.setTranslucent(anchor.getWindow(), light);
        }
    }

    public static void setDarkStatusBarIcons(boolean darkIcons, Activity anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setMarshmallowDarkIcons(darkIcons, anchor);
        } else if (StoragePaths.isMiui) {
            setMiuiDarkMode(darkIcons, anchor);
        } else if (DeviceUtils.isFlyme()) {
            setFlymeDarkMode(darkIcons, anchor);
        }
    }

    /**
     * Enables or disables the dark status bar mode on MIUI through reflection.
     */
    private static void setMiuiDarkMode(boolean darkMode, Activity anchor) {
        // darkModeFlag is read from the MIUI LayoutParams class at run time and passed to
        // setExtraFlags as both value and mask to set the mode, or with 0 as the value to clear
        // it. Any reflection failure, e.g. when these members do not exist, is caught and leaves
        // the bar unchanged.
        if (StoragePaths.isMiui) {
            Class<? extends Window> clazz = anchor.getWindow().getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkMode) {
                    extraFlagField.invoke(anchor.getWindow(), darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(anchor.getWindow(), 0, darkModeFlag);//清除黑色字体
                }
            } catch (Exception e) {

            }
        }
    }

    private static void setFlymeDarkMode(boolean darkMode, Activity anchor) {
        StatusBarCompat.setDarkIcon(anchor.getWindow(), darkMode);
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS.
     */
    @TargetApi(19)
    private static void setTranslucentStatusBar(boolean light, Activity anchor) {
        Window window = anchor.getWindow();
        final WindowManager.LayoutParams windowAttributes = window.getAttributes();
        final int statusBarFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // Only the translucent bit is changed; the bitwise or and and-not keep every other window
        // flag as it was.
        if (light) {
            windowAttributes.flags |= statusBarFlag;
        } else {
            windowAttributes.flags &= ~statusBarFlag;
        }
        // The edited attributes take effect only once they are passed back to the window.
        window.setAttributes(windowAttributes);
    }

    /**
     * Draws a transparent status bar behind the layout.
     */
    @TargetApi(23)
    private static void setTransparentStatusBar(boolean light, Activity anchor) {
        Window window = anchor.getWindow();
        // The translucent flag must be cleared and the system-bar-backgrounds flag set, or
        // setStatusBarColor below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // setSystemUiVisibility replaces all visibility flags, so a light-status-bar flag set
        // earlier by setMarshmallowDarkIcons is lost; dark icons must be applied after this call.
        // Content is laid out behind the bars.
        anchor.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        anchor.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @TargetApi(23)
    private static void setMarshmallowDarkIcons(boolean darkIcons, Activity anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int currentVis = anchor.getWindow().getDecorView().getSystemUiVisibility();

            int turnSet = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark icons on the bar, is toggled;
            // all other visibility bits are kept.
            int newVis = darkIcons ? currentVis | turnSet : currentVis & ~turnSet;

            anchor.getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
    }

}
