/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback), which Maven Central doesn't
 * serve and whose feedback service can't be reached here. No feedback is sent from this device, so
 * no reply waits: the unread count is 0, and the feedback page, a page of that service, doesn't open.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

/**
 * The feedback service: its page and its unread replies.
 */
public class FeedbackAPI {

    private static final String TAG = "FeedbackAPI";

    /** Opens the service's feedback page; without the service there is none to open. */
    public static void openFeedbackActivity() {
        Log.w(TAG, "feedback service not available");
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        // Calls onSuccess with 0 at once, on the caller's thread, and never calls onError; the SDK
        // asks its server and answers later.
        callback.onSuccess(0);
    }
}
