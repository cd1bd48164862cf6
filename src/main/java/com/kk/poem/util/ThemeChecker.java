/*
 * Both directions share one timestamp, so any switch, night or day, blocks the next one for three
 * seconds. A true answer also claims the slot, so callers ask only when they are about to switch.
 */
package com.kk.poem.util;

import android.os.SystemClock;

/**
 * Guards the day/night switch: a new switch may start only once the previous switch animation
 * (about three seconds) is over.
 */
public class ThemeChecker {
    private static final long SWITCH_MILLIS = 3000;
    /**
     * Starting 3000 ms back lets the very first call pass even while elapsedRealtime is still
     * small: at 0, 0 - (-3000) = 3000, which is not below 3000.
     */
    private static long lastSwitch = -SWITCH_MILLIS;

    public static boolean canSwitchToNight() {
        return canSwitch();
    }

    public static boolean canSwitchToDay() {
        return canSwitch();
    }

    private static synchronized boolean canSwitch() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastSwitch < SWITCH_MILLIS) {
            return false;
        }
        lastSwitch = now;
        return true;
    }
}
