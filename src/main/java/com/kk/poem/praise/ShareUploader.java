/*
 * Shares an image to a chosen platform, uploading it first when the platform needs a web address.
 * share hands QQ and both WEIXIN targets the file path and hands SINA the bitmap; for QZONE it
 * stores the platform and bitmap, then uploads the file on a background thread. The upload
 * listener posts messages to ShareHandler, which reports start and failure to the ShareListener
 * and, on success, shares the title, content, bitmap and returned address through ShareHelper.
 */
package com.kk.poem.praise;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.kk.poem.bean.PoemPictureUploadRet;
import com.kk.poem.util.ImageUploader;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.DebugCheck;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class ShareUploader implements Sharer {
    private static final String SHARE_UPLOAD_URL = "http://board.example/api/share/upload.do";

    private static final int MSG_START = 100;
    private static final int MSG_SUCCESS = 200;
    private static final int MSG_FAILURE = 300;

    private Bitmap bitmap;
    private Context context;
    private String title;
    private String content;
    private ShareListener listener;

    private ShareHelper.SharePlatform shareType;

    private ShareHandler handler;

    public ShareUploader(Context context, String title, String content) {
        this.context = context;
        // share and shareWithUploadedUrl cast this context to Activity, so any other context fails
        // there with ClassCastException.
        if (!(context instanceof Activity)) {
            DebugCheck.assertNotReached();
        }
        this.title = title;
        this.content = content;
        // Created without a Looper argument, the handler runs on the constructing thread, so
        // listener callbacks and the second share step happen there rather than on the upload
        // thread.
        this.handler = new ShareHandler(this);
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void share(final Bitmap bitmap, final String path, ShareHelper
            .SharePlatform sharePlatform) {
        ShareHelper helper = new ShareHelper((Activity) context);
        // Any platform not named in these branches is ignored, with no listener call.
        if (sharePlatform.equals(ShareHelper.SharePlatform.QQ) ||
                sharePlatform.equals(ShareHelper.SharePlatform.WEIXIN) ||
                sharePlatform.equals(ShareHelper.SharePlatform.WEIXIN_CIRCLE)
                ) {
            // These platforms get only the file path; the bitmap, title and content are not used.
            helper.shareFile(sharePlatform, path);
        } else if (sharePlatform.equals(ShareHelper.SharePlatform.SINA)) {
            // A null or recycled bitmap skips the share silently, with no listener call.
            if (bitmap != null && !bitmap.isRecycled()) {
                helper.shareBitmap(sharePlatform, bitmap);
            }
        } else if (sharePlatform.equals(ShareHelper.SharePlatform.QZONE)) {
            // Kept in fields because the upload finishes later, and the handler needs both to
            // complete the share and to name the platform in listener calls.
            this.shareType = sharePlatform;
            this.bitmap = bitmap;

            new Thread() {
                @Override
                public void run() {
                    ImageUploader uploader = new ImageUploader();
                    uploader.setUploadListener(uploadListener);
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("Content-Type", "image/jpeg");
                    params.put("Key-Content-Name", "img");
                    // The file at path is uploaded with the two parameters above; the results come
                    // back through uploadListener.
                    uploader.upload(SHARE_UPLOAD_URL, params, path);
                }
            }.start();
        }
    }

    private static class ShareHandler extends Handler {
        private WeakReference<ShareUploader> ownerRef;

        public ShareHandler(ShareUploader owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareUploader owner = ownerRef.get();
            if (owner != null) {
                switch (msg.what) {
                    case MSG_START:
                        if (owner.listener != null) {
                            owner.listener.onStart(owner.shareType);
                        }
                        break;

                    case MSG_SUCCESS:
                        // On success msg.obj carries the uploaded image's address; the listener's
                        // onSuccess follows the share attempt.
                        if (msg.obj instanceof String) {
                            String url = (String) msg.obj;
                            owner.shareWithUploadedUrl(url);
                        }
                        if (owner.listener != null) {
                            owner.listener.onSuccess(owner.shareType);
                        }
                        break;

                    case MSG_FAILURE:
                        if (owner.listener != null) {
                            owner.listener.onFailure(owner.shareType);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ImageUploader.UploadListener uploadListener = new ImageUploader
            .UploadListener() {
        @Override
        public void onStateChanged(int event, long transferedBytes, long totalBytes,
                            int responseCode, String response) {
            // Runs on the upload thread, so each outcome is posted to the handler instead of
            // touching the listener directly: event 100 posts MSG_START, 103 posts MSG_FAILURE,
            // and other events are ignored.
            switch (event) {
                case 100:
                    Message startMsg = handler.obtainMessage(MSG_START);
                    handler.sendMessage(startMsg);
                    break;

                case 102:
                    PoemPictureUploadRet uploadRet = null;
                    try {
                        uploadRet = new Gson().fromJson(response,
                                PoemPictureUploadRet.class);
                    } catch (JsonParseException e) {
                        // An unparseable reply leaves uploadRet null and is reported below.
                    }
                    // The reply counts as success only when it parses, has status 200 and carries
                    // data; without the data check, a null data object would fail at getUri.
                    if (uploadRet != null && uploadRet.getStatus() == 200
                            && uploadRet.getData() != null) {
                        Message successMsg = handler.obtainMessage
                                (MSG_SUCCESS, uploadRet.getData().getUri());
                        handler.sendMessage(successMsg);
                    } else {
                        Message failMsg = handler.obtainMessage(MSG_FAILURE);
                        handler.sendMessage(failMsg);
                    }
                    break;

                case 103:
                    Message failMsg = handler.obtainMessage(MSG_FAILURE);
                    handler.sendMessage(failMsg);
                    break;

                default:
                    break;
            }
        }
    };


    private void shareWithUploadedUrl(String imageUrl) {
        ShareHelper helper = new ShareHelper((Activity) context);
        // A bitmap recycled while the upload ran ends the share with MSG_FAILURE instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            helper.share(shareType, title, content, bitmap, imageUrl);
        } else {
            Message failMsg = handler.obtainMessage(MSG_FAILURE);
            handler.sendMessage(failMsg);
        }
    }
}
