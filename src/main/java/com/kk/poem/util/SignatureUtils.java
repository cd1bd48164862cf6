/*
 * Asks the package manager for another installed package's signing certificates by package name,
 * and returns null instead of throwing when no such package is found.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Reads the certificates an installed package was signed with.
 */
public class SignatureUtils {
    /** The package's signatures, or null when the package isn't installed. */
    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            // GET_SIGNATURES makes the returned PackageInfo carry the signatures array.
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
