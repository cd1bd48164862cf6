package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which first-use guides the user has seen (guide 1 is the forum's, on the main page), and
 * whether group chat messages make a sound.
 */
public class GuideHelper {
    private static final String PREFS = "poem_guide";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void setShown(Context context, int guide) {
        prefs(context).edit().putBoolean("guide_" + guide, true).apply();
    }

    /** True once the forum guide (guide 1) was seen. */
    public static boolean isGuideShown(Context context) {
        return prefs(context).getBoolean("guide_1", false);
    }

    public static void setGuideOneShown(Context context) {
        setShown(context, 1);
    }

    public static void setGuideTwoShown(Context context) {
        setShown(context, 2);
    }

    public static void setGuideThreeShown(Context context) {
        setShown(context, 3);
    }

    public static void setGuideFourShown(Context context) {
        setShown(context, 4);
    }

    public static void setGuideFiveShown(Context context) {
        setShown(context, 5);
    }

    public static boolean isGroupChatNotify(Context context) {
        return prefs(context).getBoolean("group_chat_notify", true);
    }

    public static void setGroupChatNotify(Context context, boolean notify) {
        prefs(context).edit().putBoolean("group_chat_notify", notify).apply();
    }
}
