/*
 * Stand-in for com.common.app.util.AppLauncher, a small outside helper that Maven Central doesn't
 * serve: starts an installed app by its launcher intent.
 */
package com.common.app.util;

import android.content.Context;
import android.content.Intent;

/**
 * Starts another app.
 */
public class AppLauncher {

    /** Starts the launcher activity of {@code packageName}; false when it has none. */
    public static boolean launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
