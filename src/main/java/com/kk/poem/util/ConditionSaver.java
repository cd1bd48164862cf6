/*
 * Serialises objects to JSON with Gson and keeps them as strings in one private SharedPreferences
 * file. put and get are package-visible, so other stores can share the file under their own keys.
 */
package com.kk.poem.util;

import android.content.Context;

import com.google.gson.Gson;
import com.kk.poem.bean.Condition;

/**
 * The last poem list condition chosen (category, dynasty, author, textbook...), kept across starts.
 */
public class ConditionSaver {
    private static final String PREFS = "poem_condition";

    public static void save(Context context, Condition condition) {
        put(context, "condition", condition);
    }

    /** The saved condition, or null when none was saved. */
    public static Condition load(Context context) {
        return get(context, "condition", Condition.class);
    }

    static void put(Context context, String key, Object value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(value)).apply();
    }

    static <T> T get(Context context, String key, Class<T> type) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        // Gson rebuilds the object by field name, so a value saved before a field was renamed
        // comes back without that field.
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
