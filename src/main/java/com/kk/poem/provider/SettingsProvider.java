/*
 * Reads and writes the user's settings in one private SharedPreferences file, each setting under
 * its own key. Each key has a default that is used until the setting is first saved. The text size
 * and night mode setters compare with the saved value first and report whether anything changed,
 * so callers can skip a refresh; the other setters always write. isImmersiveDisabled takes no
 * context and reads through StoragePaths.appContext, which must be set before it is called.
 */
package com.kk.poem.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.poem.util.StoragePaths;

/**
 * The user's settings, kept in SharedPreferences: text size (1 small, 2 medium, 3 large), night
 * mode, immersive status bar, whether searches are recorded in the history and whether pushes are
 * received.
 */
public class SettingsProvider {
    private static final String PREFS = "poem_settings";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_IMMERSIVE_DISABLED = "immersive_disabled";
    private static final String KEY_RECORD_HISTORY = "record_history";
    private static final String KEY_PUSH = "push_enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getFontSize(Context context) {
        // Defaults to 2, medium, until a size is saved.
        return prefs(context).getInt(KEY_FONT_SIZE, 2);
    }

    /** Saves the text size; true when it differs from the one saved before. */
    public static boolean setFontSize(Context context, int size) {
        // Returns false without writing, e.g. setting 2 on a fresh install, where the default is
        // already 2.
        if (getFontSize(context) == size) {
            return false;
        }
        prefs(context).edit().putInt(KEY_FONT_SIZE, size).apply();
        return true;
    }

    public static boolean isNightMode(Context context) {
        return prefs(context).getBoolean(KEY_NIGHT_MODE, false);
    }

    /** Saves night mode on or off; true when it differs from the one saved before. */
    public static boolean setNightMode(Context context, boolean night) {
        if (isNightMode(context) == night) {
            return false;
        }
        prefs(context).edit().putBoolean(KEY_NIGHT_MODE, night).apply();
        return true;
    }

    /** True when the user turned the immersive (translucent) status bar off. */
    public static boolean isImmersiveDisabled() {
        // Needs no context from the caller, but StoragePaths.appContext must already hold one.
        return prefs(StoragePaths.appContext).getBoolean(KEY_IMMERSIVE_DISABLED, false);
    }

    public static boolean isRecordHistoryEnabled(Context context) {
        // Defaults to true, so searches are recorded until the user turns this off.
        return prefs(context).getBoolean(KEY_RECORD_HISTORY, true);
    }

    public static void setRecordHistory(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_RECORD_HISTORY, enabled).apply();
    }

    public static boolean isPushEnabled(Context context) {
        // Also defaults to true until the user changes it.
        return prefs(context).getBoolean(KEY_PUSH, true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PUSH, enabled).apply();
    }
}
