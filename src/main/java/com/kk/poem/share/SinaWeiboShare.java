/*
 * Shares content to Sina Weibo in two ways: by handing a message to the installed Weibo app
 * through IWeiboShareAPI, or by posting with an OAuth token through StatusesAPI.upload in
 * authorizeAndShare. shareWebPage stores the title, summary, link and icon in fields.
 * dispatchShare then picks an image-and-text message or a text-only one, based on the API level
 * the app reports. For a URL icon, downloadAndShare fetches the image on a new thread and posts
 * either the Bitmap or a request for the bundled share_image fallback to handler, which builds the
 * message or upload. All these steps read the same fields, so a second share started before a
 * download ends makes the first one's message use the newer text.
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
import com.kk.poem.net.ServerUrlRewriter;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SinaWeiboShare implements SocialShare {

    private static final String LOG_TAG = "newshare_";
    /**
     * Private codes for handler, kept apart from SocialShare's result codes 0–2. The DEFAULT
     * variants carry no Bitmap and make the handler decode R.drawable.share_image instead.
     */
    private static final int MSG_SHARE_BITMAP = 10010;
    private static final int MSG_SHARE_DEFAULT_BITMAP = 10011;
    private static final int MSG_UPLOAD_BITMAP = 10012;
    private static final int MSG_UPLOAD_DEFAULT_BITMAP = 10013;
    /**
     * Passed to downloadAndShare to pick where the fetched Bitmap goes: KIND_IMAGE into an app
     * share message, KIND_UPLOAD into a StatusesAPI upload.
     */
    private static final int KIND_IMAGE = 1;
    private static final int KIND_UPLOAD = 2;
    private Activity activity;
    private String appName;
    /**
     * Set only by checkWeiboInstalled, which only the constructor calls, so installing the app
     * later takes effect only in a new instance.
     */
    private boolean weiboInstalled = false;
    private String title;
    private String summary;
    private String targetUrl;
    private IWeiboShareAPI weiboSharer;
    /**
     * The icon from the latest shareWebPage call. authorizeAndShare reads it after authorization
     * and treats it as a Bitmap, or otherwise as a URL string.
     */
    private Object shareObject;
    private Oauth2AccessToken authToken;
    private StatusesAPI statusesApi;
    /**
     * Decides success from the raw reply text. Only a body starting with {"created_at" counts as
     * success. An empty body, or any other JSON such as an error object, shows the failure toast.
     */
    private RequestListener openApiCallback
            = new RequestListener() {

        @Override public void onComplete(String response) {
            Log.d(LOG_TAG, "OpenAPI onComplete ==============" + response);
            if (!TextUtils.isEmpty(response)) {
                if (response.startsWith("{\"created_at\"")) {
                    Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                    ErrorLogger.logEvent(activity, "share_sinaweibo_success");
                } else {
                    Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_LONG).show();
                    ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
                }
            } else {
                Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_LONG).show();
                ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
            }
        }

        // Only logs the failure event; no toast is shown on this path.
        @Override public void onWeiboException(WeiboException errorInfo) {
            ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
        }
    };
    /**
     * Bound to the Looper of the thread that builds this object; downloadAndShare posts to it from
     * its worker thread so the SDK calls run here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHARE_BITMAP:
                    shareImageMessage(msg.obj);
                    break;
                case MSG_SHARE_DEFAULT_BITMAP:
                    // Fallback when the download failed or the URL was malformed: the share still
                    // goes out, using the bundled image.
                    shareImageMessage(
                            BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_image));
                    break;
                case MSG_UPLOAD_BITMAP:
                    Log.d(LOG_TAG, "upload GET_BITMAP_API_SUCCESS");
                    // A new StatusesAPI is built for each upload from the current authToken. This
                    // case posts summary and link only, while the default-image case also puts the
                    // title first. For example, title T, summary S and link L give "S L" here and
                    // "T S L" there.
                    statusesApi =
                            new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY",
                                    authToken);
                    statusesApi.upload(summary + " " + targetUrl, (Bitmap) msg.obj, null, null,
                            openApiCallback);
                    break;
                case MSG_UPLOAD_DEFAULT_BITMAP:
                    Log.d(LOG_TAG, "upload GET_BITMAP_API_SUCCESS");
                    statusesApi =
                            new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY",
                                    authToken);
                    statusesApi.upload(title + " " + summary + " " + targetUrl,
                            BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_image), null, null,
                            openApiCallback);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public SinaWeiboShare(Activity act) {
        activity = act;
        // 创建微博 SDK 接口实例
        weiboSharer = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");

        // Passes the activity's launching intent to the SDK; the response it yields is only
        // logged.
        weiboSharer.handleWeiboResponse(activity.getIntent(), new IWeiboHandler.Response() {

            @Override public void onResponse(BaseResponse baseResponse) {
                Log.d(LOG_TAG, "SinaWeiboSharer: onResponse:" + baseResponse.toString());
            }
        });
        // The app is registered only when it is installed, and the result is cached in
        // weiboInstalled for every later share.
        if (checkWeiboInstalled()) {
            weiboSharer.registerApp();
        }
    }

    private boolean checkWeiboInstalled() {
        if (weiboSharer.isWeiboAppInstalled()) {
            weiboInstalled = true;
        } else {
            weiboInstalled = false;
        }
        return weiboInstalled;
    }

    @Override
    public void shareWebPage(String title, String description, Object icon, String targetUrl) {

        // Fields are filled before the install check so handler messages and the post-auth path
        // can rebuild the text later.
        ErrorLogger.logEvent(activity, "share_sinaweibo");

        appName = activity.getString(R.string.app_name);
        this.title = title;
        this.summary = description;
        this.targetUrl = targetUrl;
        shareObject = icon;
        if (weiboInstalled) {
            dispatchShare(icon);
        } else {
            Toast.makeText(activity, R.string.wb_no_install, Toast.LENGTH_LONG).show();
            ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void shareBitmap(Bitmap target) {
        if (weiboInstalled) {
            // If weiboSharer.isWeiboAppSupportAPI() is false, this call does nothing and shows nothing.
            if (weiboSharer.isWeiboAppSupportAPI()) {
                int supportApi = weiboSharer.getWeiboAppSupportAPI();
                // Uses the same threshold as dispatchShare. Below it, image-only sharing is
                // refused with a toast rather than falling back to text.
                if (supportApi >= 10351) {
                    Log.d(LOG_TAG, " supportApi >= 10351");
                    // 只分享图片，不带文本
                    WeiboMultiMessage multiMessage = new WeiboMultiMessage();
                    multiMessage.imageObject = createImageObject(target);

                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.multiMessage = multiMessage;

                    weiboSharer.sendRequest(activity, request);
                } else {
                    Toast.makeText(activity, R.string.wb_not_support_image, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            Toast.makeText(activity, R.string.wb_no_install, Toast.LENGTH_LONG).show();
            ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void shareLocalImage(String localPath) {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns -1 on every path, and shareWebPage ignores the value. When the app reports no API
     * support, nothing is sent and no toast appears. Below the threshold, only text goes out and
     * the icon is dropped.
     */
    private int dispatchShare(Object icon) {

        if (weiboSharer.isWeiboAppSupportAPI()) {
            int supportApi = weiboSharer.getWeiboAppSupportAPI();
            if (supportApi >= 10351) {
                Log.d(LOG_TAG, " supportApi >= 10351");
                shareByType(icon);
            } else {
                Log.d(LOG_TAG, " supportApi < 10351");
                shareTextMessage();
            }
        }
        return -1;
    }

    private int authorizeAndShare() {
        // The stored token is loaded only when none is held in memory; a held token is reused as
        // is.
        if (authToken == null) {
            authToken = WeiboTokenStore.loadToken(activity);
            Log.i(LOG_TAG, " mAccessToken == null");
        }
        // If authToken.isSessionValid() holds, this posts directly. Otherwise it starts auth, and
        // SinaAuthListener calls back here only once the new token passes authToken.isSessionValid(), so the
        // loop ends after one round.
        if (authToken != null && authToken.isSessionValid()) {
            if (shareObject instanceof Bitmap) {
                Log.i(LOG_TAG, " mStatusesAPI.update");
                statusesApi =
                        new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY",
                                authToken);
                statusesApi.upload(title + " " + summary + " " + targetUrl, (Bitmap) shareObject, null, null,
                        openApiCallback);
            } else {
                downloadAndShare((String) shareObject, KIND_UPLOAD);
            }
        } else {
            Log.i(LOG_TAG, " authorizeWeb");
            // The auth config and SsoHandler are made fresh on every call. SinaAuthListener, not
            // this method, continues the share once the token arrives.
            AuthInfo mAuthInfo = null;
            if (mAuthInfo == null) {
                mAuthInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                        "https://api.weibo.com/oauth2/default.html", "statuses_to_me_read");
            }

            SsoHandler authHelper = null;
            if (authHelper == null) {
                authHelper = new SsoHandler(activity, mAuthInfo);
            }
            authHelper.authorizeWeb(new SinaAuthListener());
        }
        return -1;
    }

    /**
     * Expects a Bitmap or an image URL string. A Bitmap is sent at once; a URL is fetched first,
     * and the message is sent later from handler.
     */
    private void shareByType(Object icon) {
        if (icon instanceof Bitmap) {
            shareImageMessage(icon);
        } else {
            downloadAndShare((String) icon, KIND_IMAGE);
        }
    }

    /**
     * The text is summary plus link, without the title. createImageObject leaves the image empty
     * when icon is not a Bitmap.
     */
    private void shareImageMessage(Object icon) {
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();// 初始化微博的分享消息

        multiMessage.textObject = createTextObject(summary + " " + targetUrl);// 设置文本
        multiMessage.imageObject = createImageObject(icon);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;

        weiboSharer.sendRequest(activity, request);
    }

    /**
     * Older single-object message format: the text object is its only content, so no image is
     * attached.
     */
    private void shareTextMessage() {
        WeiboMessage multiMessage = new WeiboMessage();// 初始化微博的分享消息
        multiMessage.mediaObject = createTextObject(summary + " " + targetUrl);// 设置文本

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = multiMessage;

        weiboSharer.sendRequest(activity, request);
    }

    private TextObject createTextObject(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    /**
     * For a non-Bitmap icon this returns an ImageObject with no image set.
     */
    private ImageObject createImageObject(Object icon) {
        ImageObject imageObject = new ImageObject();
        if (icon instanceof Bitmap) {
            imageObject.setImageObject((Bitmap) icon);
        }
        return imageObject;
    }


    /**
     * Runs the fetch on a new thread so network I/O stays off the caller's thread, and reports
     * back only through handler messages. The URL first passes through ServerUrlRewriter.rewrite.
     */
    private void downloadAndShare(final String imageUrl, final int kind) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(ServerUrlRewriter.rewrite(imageUrl));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    // A URL that cannot be parsed still produces a share, with the default image
                    // for the matching kind.
                    handler.sendEmptyMessage(kind == KIND_IMAGE ? MSG_SHARE_DEFAULT_BITMAP : MSG_UPLOAD_DEFAULT_BITMAP);
                    return;
                }
                try {
                    // 获得连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // This bounds only the connect step, at 2000 ms.
                    conn.setConnectTimeout(2000);// 设置超时时间为2秒
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();// 获得返回的输入流
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // decodeStream returns null when the bytes are not an image, which leads to
                    // the fallback below.
                    if (bitmap != null) {
                        Message msg = new Message();
                        if (kind == KIND_IMAGE) {
                            msg.what = MSG_SHARE_BITMAP;
                        } else {
                            msg.what = MSG_UPLOAD_BITMAP;
                        }
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    } else {
                        Log.d(LOG_TAG, "wechat get bitmap faild");
                        Message msg = new Message();
                        msg.what = MSG_SHARE_DEFAULT_BITMAP;
                        handler.sendMessage(msg);
                    }

                    is.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    // A network failure also falls back to the default image for the same kind, so
                    // the user still gets a share or an upload.
                    if (kind == KIND_IMAGE) {
                        msg.what = MSG_SHARE_DEFAULT_BITMAP;
                    } else {
                        msg.what = MSG_UPLOAD_DEFAULT_BITMAP;
                    }
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * When authorization returns a valid token, this listener saves it and calls authorizeAndShare
     * again, which can then upload directly.
     */
    class SinaAuthListener implements WeiboAuthListener {

        @Override public void onComplete(Bundle values) {

            // 只记录键名，不把 token 写进日志
            Log.d(LOG_TAG, "AuthListener bundle ==============" + values.keySet());
            authToken = Oauth2AccessToken.parseAccessToken(values);
            if (authToken.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                WeiboTokenStore.saveToken(authToken, activity);
                authorizeAndShare();
            } else {
                // An invalid token leaves only the returned code in the debug log and a failure
                // event; the user sees no toast.
                String code = values.getString("code", "");
                Log.d(LOG_TAG, "AuthListener onComplete ==============" + code);
                ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
            }

        }

        @Override public void onWeiboException(WeiboException errorInfo) {
            ErrorLogger.logEvent(activity, "share_sinaweibo_faild");
        }

        @Override public void onCancel() {

        }
    }
}
