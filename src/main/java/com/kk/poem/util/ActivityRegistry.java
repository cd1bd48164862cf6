/*
 * Opens the feedback screen and asks for the number of unread feedback replies, both by calling
 * FeedbackAPI.
 */
package com.kk.poem.util;

import android.app.Activity;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

/**
 * The user feedback page and its unread replies, through Alibaba's feedback service.
 */
public class ActivityRegistry {

    public static void openFeedback(Activity activity) {
        FeedbackAPI.openFeedbackActivity();
    }

    public static void getUnreadCount(IUnreadCountCallback callback) {
        // The count arrives later through the callback, not as a return value.
        FeedbackAPI.getFeedbackUnreadCount(callback);
    }
}
