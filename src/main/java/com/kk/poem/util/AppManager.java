/*
 * A singleton that holds strong references to the screens passed to addActivity, until finishAll
 * finishes them and empties the list.
 */
package com.kk.poem.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of one login flow (phone login, registration, validation), closed together once
 * the login is done.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are not checked; a screen added twice is finished only once, because
        // isFinishing is already true the second time.
        activities.add(activity);
    }

    /** Finishes every screen added and still open. */
    public synchronized void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing drops the references so the finished screens can be garbage collected.
        activities.clear();
    }
}
