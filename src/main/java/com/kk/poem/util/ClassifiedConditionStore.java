/*
 * Stores the classified-list choice as JSON through ConditionSaver, under its own key in the same
 * preferences file as the poem list condition, so neither overwrites the other.
 */
package com.kk.poem.util;

import android.content.Context;

import com.kk.poem.bean.ClassifiedCondition;

/**
 * The entry last picked in the classified lists (category, dynasty, author, textbook), so each
 * list can mark it when shown again.
 */
public class ClassifiedConditionStore {

    public static void save(Context context, ClassifiedCondition condition) {
        ConditionSaver.put(context, "classified_condition", condition);
    }

    /** The saved entry, or null when none was saved. */
    public static ClassifiedCondition load(Context context) {
        return ConditionSaver.get(context, "classified_condition", ClassifiedCondition.class);
    }
}
