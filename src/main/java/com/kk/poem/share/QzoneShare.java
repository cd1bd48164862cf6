/*
 * Shares a web page to Qzone through the Tencent SDK and reports the result with a toast and a
 * logged event. shareWebPage turns the icon into one image reference, stores it in an ArrayList
 * under the imageUrl key, and calls shareToQzone. The listener there converts SDK callbacks into
 * SocialShare.RESULT_* messages for QzoneShareHandler. As with QQ, the outcome arrives only after
 * the host activity forwards onActivityResult through handleActivityResult. shareBitmap and
 * shareLocalImage have empty bodies for this target.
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
import android.util.Log;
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
import java.util.ArrayList;
import java.util.UUID;

public class QzoneShare implements SocialShare {

    private Activity activity;

    private QzoneShareHandler handler;

    /**
     * Created in the constructor and reused for both the share call and handleActivityResult, so
     * the callback reaches the listener passed in shareToQzone.
     */
    private Tencent tencent;

    public QzoneShare(Activity act) {
        activity = act;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        handler = new QzoneShareHandler(activity);
    }

    @Override
    public void shareWebPage(String title, String description, Object icon, String targetUrl) {
        ErrorLogger.logEvent(activity, "share_qqzone");

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", description);
        bundle.putString("targetUrl", targetUrl);
        // Qzone takes a list of images, but every path below that reaches the SDK puts exactly one
        // entry in it.
        ArrayList<String> imageUrls = new ArrayList<String>();
        // A resource id is decoded first so it takes the Bitmap branch. If decoding returns null,
        // the targetUrl fallback at the end is used instead.
        if (icon instanceof Integer) {
            icon = BitmapFactory.decodeResource(activity.getResources(), (Integer) icon);
        }
        if (null != icon && icon instanceof Bitmap) {
            // This is the same shareqqdir/ folder QqShare writes to; both name files by random
            // UUID, so their files do not clash.
            String savePath = StoragePaths.rootPath + "shareqqdir/";
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            String fileName = savePath + UUID.randomUUID().toString() + ".png";
            BitmapSaver.save((Bitmap) icon, new File(fileName), 100);
            if (!TextUtils.isEmpty(fileName)) {
                // The local file path goes into the same imageUrl list as remote URLs; unlike
                // QqShare, no separate imageLocalUrl key is used.
                imageUrls.add(fileName);
            } else {
                handler.sendEmptyMessage(SocialShare.RESULT_FAILED);
                return;
            }
        } else if (icon instanceof String) {
            imageUrls.add((String) icon);
        } else {
            // With no Bitmap or string icon, the page link itself becomes the image entry. For
            // example, icon null gives imageUrls holding just targetUrl.
            imageUrls.add(targetUrl);
        }
        bundle.putStringArrayList("imageUrl", imageUrls);
        shareToQzone(bundle);
    }

    @Override
    public void shareBitmap(Bitmap target) {

    }

    @Override
    public void shareLocalImage(String localPath) {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void shareToQzone(final Bundle bundle) {

        // Each callback logs under the newshare_ tag, then posts the matching RESULT_* code so the
        // toast runs on the handler's thread.
        tencent.shareToQzone(activity, bundle, new IUiListener() {
            @Override public void onCancel() {
                Log.d("newshare_", "qq zone share onCancel: ");
                Message msg = new Message();
                msg.what = SocialShare.RESULT_CANCEL;
                handler.sendMessage(msg);
            }

            @Override public void onError(UiError error) {
                Log.d("newshare_", "qq zone share onError: ");
                Message msg = new Message();
                msg.what = SocialShare.RESULT_FAILED;
                handler.sendMessage(msg);
            }

            @Override public void onComplete(Object response) {
                Log.d("newshare_", "qq zone share onComplete: ");
                Message msg = new Message();
                msg.what = SocialShare.RESULT_SUCCESS;
                handler.sendMessage(msg);
            }
        });
    }

    static class QzoneShareHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        QzoneShareHandler(Activity creator) {
            activityRef = new WeakReference<>(creator);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs before the checks; Handler's base handleMessage does nothing, so its position
            // has no effect.
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            Activity activity = activityRef.get();
            // The activity is gone, so the result is only written to the debug log and shown to no
            // one.
            if (activity == null) {
                Log.d("newshare_", "qq zone share return: " + msg.what);
                return;
            }
            Log.d("newshare_", "qq zone share result: " + msg.what);
            // Every code is logged above, but only the three RESULT_* values lead to a toast and
            // an event.
            if (msg.what == SocialShare.RESULT_FAILED) {
                Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qqzone_faild");
            } else if (msg.what == SocialShare.RESULT_SUCCESS) {
                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qqzone_success");
            } else if (msg.what == SocialShare.RESULT_CANCEL) {
                Toast.makeText(activity, R.string.share_cancel, Toast.LENGTH_SHORT).show();
                ErrorLogger.logEvent(activity, "share_qqzone_cancel");
            }

        }
    }
}
