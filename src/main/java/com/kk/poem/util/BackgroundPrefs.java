/*
 * Keeps the chosen background as two strings in a private SharedPreferences file. load lays the
 * saved values over a config that the caller has filled with defaults, and save writes both
 * strings.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The background picked for the poem pages: its drawable name and the name shown for it.
 */
public class BackgroundPrefs {
    private static final String PREFS = "poem_background";

    /** A background: drawable name and display alias. */
    public static class BackgroundConfig {
        public String name;
        public String alias;
    }

    /** Fills config with the saved background; its fields stay as they are when none was saved. */
    public static void load(Context context, BackgroundConfig config) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The field's current value serves as the default, so callers set their defaults before
        // calling load.
        config.name = prefs.getString("name", config.name);
        config.alias = prefs.getString("alias", config.alias);
    }

    public static void save(Context context, BackgroundConfig config) {
        // Both strings go into one edit, so they are saved together.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("name", config.name).putString("alias", config.alias).apply();
    }
}
