/*
 * Sends a web page or a local image to QQ through the Tencent SDK and tells the user how it went.
 * Each public share method fills a Bundle with SDK keys, and shareToQq passes it to
 * tencent.shareToQQ with a listener. That listener turns cancel, complete and error into
 * SocialShare.RESULT_* messages for QqShareHandler, which shows a toast and logs an event. The SDK
 * reports back only when the host activity forwards its onActivityResult through
 * handleActivityResult.
 */
package com.kk.poem.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.BitmapSaver;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class QqShare implements SocialShare {

    /**
     * Created once in the constructor; handleActivityResult feeds activity results into this same
     * instance so the listener set in shareToQq can fire.
     */
    Tencent tencent;
    private Activity activity;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so the
     * listener callbacks show their toasts on that thread rather than on the one the SDK calls
     * back on.
     */
    private QqShareHandler handler;

    public QqShare(Activity act) {
        activity = act;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        handler = new QqShareHandler(activity);
    }

    @Override
    public void shareWebPage(String title, String description, Object icon, String targetUrl) {
        ErrorLogger.logEvent(activity, "share_qq");

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", description);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("appName", activity.getString(R.string.app_name));
        // The decoded resource falls into the Bitmap branch below. If decoding fails, icon becomes
        // null and the share goes out under imageUrl with no image.
        if (icon instanceof Integer) {
            // A drawable id stands for its Bitmap.
            icon = BitmapFactory.decodeResource(activity.getResources(), (Integer) icon);
        }
        if (icon instanceof Bitmap) {
            // mkdir creates only the last folder level, so shareqqdir/ is made only when
            // StoragePaths.rootPath already exists.
            String savePath = StoragePaths.rootPath + "shareqqdir/";
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            // A random UUID gives each share its own PNG (shareqqdir/<uuid>.png), so earlier
            // images are not overwritten; nothing here deletes them.
            String fileName = savePath + UUID.randomUUID().toString() + ".png";
            BitmapSaver.save((Bitmap) icon, new File(fileName), 100);
            if (!TextUtils.isEmpty(fileName)) {
                bundle.putString("imageLocalUrl", fileName);
            } else {
                // Reports failure through the same handler path as an SDK error and returns before
                // the SDK is called.
                handler.sendEmptyMessage(SocialShare.RESULT_FAILED);
                return;
            }
        } else {
            // Any other icon is an image URL string or null.
            bundle.putString("imageUrl", (String) icon);
        }
        shareToQq(activity, bundle);
    }

    @Override
    public void shareBitmap(Bitmap target) {

    }

    @Override
    public void shareLocalImage(String localPath) {
        // Sends only the path and the app name, with no title or link; the path is passed on as
        // given.
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 5);
        bundle.putString("imageLocalUrl", localPath);
        bundle.putString("appName", activity.getString(R.string.app_name));
        shareToQq(activity, bundle);
    }

    private void shareToQq(Activity activity, final Bundle bundle) {

        // Each callback maps to one result code: cancel to RESULT_CANCEL, complete to
        // RESULT_SUCCESS, error to RESULT_FAILED.
        tencent.shareToQQ(activity, bundle, new IUiListener() {
            @Override public void onCancel() {
                Message msg = new Message();
                msg.what = SocialShare.RESULT_CANCEL;
                handler.sendMessage(msg);
            }

            @Override public void onComplete(Object o) {
                Message msg = new Message();
                msg.what = SocialShare.RESULT_SUCCESS;
                handler.sendMessage(msg);
            }

            @Override public void onError(UiError uiError) {
                Message msg = new Message();
                msg.what = SocialShare.RESULT_FAILED;
                handler.sendMessage(msg);
            }
        });
    }


    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the SDK, which dispatches it to the listener registered in
        // shareToQq.
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, and holding the activity through a WeakReference, so a queued message does not keep
     * a finished activity alive.
     */
    static class QqShareHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        QqShareHandler(Activity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // If the activity was collected before the message ran, the result is dropped with no
            // toast and no log.
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A code other than the three RESULT_* values falls through with no effect.
            if (msg.what == SocialShare.RESULT_FAILED) {
                Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qq_faild");
            } else if (msg.what == SocialShare.RESULT_SUCCESS) {
                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qq_success");
            } else if (msg.what == SocialShare.RESULT_CANCEL) {
                Toast.makeText(activity, R.string.share_cancel, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qq_cancel");
            }
            super.handleMessage(msg);
        }
    }
}
