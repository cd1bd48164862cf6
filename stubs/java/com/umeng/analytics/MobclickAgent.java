/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent). Maven Central serves the
 * SDK (com.umeng.umsdk:common), but its classes fail the JVM's bytecode verifier under Robolectric
 * and its statistics server can't be reached here. This keeps the members the app calls and writes
 * each page and event to the log instead of sending it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Page, session and event statistics: logged, never sent.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onResume(Context context) {
        // The context is ignored and no session is timed, where the SDK measures session length
        // between onResume and onPause.
        Log.d(TAG, "session resume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "session pause");
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.d(TAG, "event " + eventId + " " + attributes);
    }

    public static void reportError(Context context, String error) {
        Log.w(TAG, "error " + error);
    }
}
