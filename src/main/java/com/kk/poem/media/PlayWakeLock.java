/*
 * Wraps one partial wake lock made at construction; acquire and release act on that same lock, and
 * release does nothing when the lock is not held.
 */
package com.kk.poem.media;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a poem streams with the screen off. Acquiring twice holds it once.
 */
public class PlayWakeLock {
    private final PowerManager.WakeLock wakeLock;

    public PlayWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "poem:play");
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        // The isHeld check makes a second release, or one before any acquire, skip the platform
        // call.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
