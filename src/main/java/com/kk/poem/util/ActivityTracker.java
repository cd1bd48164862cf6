/*
 * Holds a static list of weak references to screens. track adds a screen and prunes dead entries
 * on the way, and clear finishes every live screen and empties the list. Both methods are
 * synchronized on the class, so calls from several threads cannot interleave on the list.
 */
package com.kk.poem.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, each added when it starts or comes back; on exit they are all closed.
 */
public class ActivityTracker {
    /**
     * Weak references let closed screens be garbage collected even if clear is never called.
     */
    private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    /** Adds the screen once; screens that were closed or collected are dropped. */
    public static synchronized void track(Activity activity) {
        // Walks backwards so that remove(i) cannot skip the next entry; when the screen is found,
        // the method returns before pruning the earlier entries.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity tracked = activities.get(i).get();
            if (tracked == activity) {
                return;
            }
            if (tracked == null || tracked.isFinishing()) {
                activities.remove(i);
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }

    /** Closes every tracked screen that is still open and forgets them all. */
    public static synchronized void clear() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
