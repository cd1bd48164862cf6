/*
 * Stand-in for com.common.app.util.AppInstalledChecker, a small outside helper that Maven Central
 * doesn't serve: asks the package manager whether a package is installed.
 */
package com.common.app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether an app is installed on the device.
 */
public class AppInstalledChecker {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
