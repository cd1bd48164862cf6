/*
 * Wraps Umeng's MobclickAgent for events, error reports and session timing, and also keeps a
 * random per-install id in SharedPreferences. Screens call onResume and onPause in pairs so the
 * agent can time sessions.
 */
package com.kk.poem.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.poem.util.StoragePaths;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Usage statistics and error reports, handed to Umeng's analytics.
 */
public class ErrorLogger {

    public static void logEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /** An event with one attribute, e.g. ("bbs_login_error", key, "empty_cookie"). */
    public static void logEvent(Context context, String eventId, String key, String value) {
        // A new single-entry map is built for each call, so a null key or value goes straight to
        // the agent.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(key, value);
        MobclickAgent.onEvent(context, eventId, attributes);
    }

    /** Reports an error with where it happened ("File.java:123"). */
    public static void logError(String where, String message) {
        // Uses the app context held by StoragePaths, so no Context is needed, but
        // StoragePaths.appContext must be set before the first report.
        MobclickAgent.reportError(StoragePaths.appContext, where + " " + message);
    }

    /** Session start, from every screen's onResume. */
    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /** This install's id: made on first use and kept. */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized, so two first calls cannot make two ids. Clearing the app's data removes
        // the stored id, and a new one is made on the next call.
        SharedPreferences prefs = context.getSharedPreferences("poem_device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
