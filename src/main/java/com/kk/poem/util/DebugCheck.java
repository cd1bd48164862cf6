/*
 * Logs code paths that should not run at error level with a stack trace, instead of failing. The
 * debuggable check reads the manifest flag through the context kept in StoragePaths.
 */
package com.kk.poem.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Reports code paths that should never run. They are logged with the caller's stack, not thrown,
 * so the app goes on as the calling code expects.
 */
public class DebugCheck {
    private static final String TAG = "DebugCheck";

    /** True when the app is built debuggable. */
    public static boolean isDebuggable() {
        // Gives false before StoragePaths.appContext has been set, whatever the build.
        return StoragePaths.appContext != null
                && (StoragePaths.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void assertNotReached() {
        // The new Throwable only carries the caller's stack into the log; it is never thrown.
        Log.e(TAG, "not reached", new Throwable());
    }

    public static void assertNotReachedMessage(String message) {
        Log.e(TAG, "not reached: " + message, new Throwable());
    }

    public static void assertNotReachedCode(int code) {
        Log.e(TAG, "not reached: code " + code, new Throwable());
    }
}
