/*
 * Tracks only one object at a time: each release call checks the previous target and then replaces
 * it, so a leak shows up only when the next release happens.
 */
package com.kk.poem.util;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Watches destroyed fragments and views for leaks: each one released is remembered weakly, and
 * the next release logs it if something still holds it.
 */
public class FragmentUtils {
    private static final String TAG = "FragmentUtils";
    private static WeakReference<Object> lastReleased;

    public static synchronized void release(Context context, Object target) {
        // get() stays non-null until the garbage collector has cleared the reference, so an object
        // that merely hasn't been collected yet is logged too.
        if (lastReleased != null && lastReleased.get() != null) {
            Log.d(TAG, "still referenced after release: " + lastReleased.get().getClass().getName());
        }
        lastReleased = new WeakReference<Object>(target);
    }
}
