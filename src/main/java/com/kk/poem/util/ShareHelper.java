/*
 * Routes share requests to one SocialShare per platform, kept in an EnumMap and created on first
 * use. QQ, Qzone and Sina Weibo get their own classes, while both WeChat targets use the inner
 * WeixinShare, told apart by the timeline flag. handleActivityResult passes each result to every
 * share created so far. release empties the cache, after which the next call builds fresh objects.
 */
package com.kk.poem.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.share.QqShare;
import com.kk.poem.share.QzoneShare;
import com.kk.poem.share.SinaWeiboShare;
import com.kk.poem.share.SocialShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shares links and pictures to a platform, each through its own share class, made on first use.
 * The host activity hands its onActivityResult to {@link #handleActivityResult}.
 */
public class ShareHelper {

    /** Where a share goes. */
    public enum SharePlatform {
        WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
    }

    private final Activity activity;
    /**
     * Keeps one share object per platform for the helper's lifetime, so a platform's activity
     * result reaches the object that started its share.
     */
    private final Map<SharePlatform, SocialShare> shares = new EnumMap<SharePlatform, SocialShare>(SharePlatform.class);

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    private SocialShare getShare(SharePlatform platform) {
        SocialShare share = shares.get(platform);
        if (share == null) {
            if (platform == SharePlatform.QQ) {
                share = new QqShare(activity);
            } else if (platform == SharePlatform.QZONE) {
                share = new QzoneShare(activity);
            } else if (platform == SharePlatform.SINA) {
                share = new SinaWeiboShare(activity);
            } else {
                // WEIXIN and WEIXIN_CIRCLE each get their own WeixinShare; only the WEIXIN_CIRCLE
                // one posts to moments.
                share = new WeixinShare(platform == SharePlatform.WEIXIN_CIRCLE);
            }
            shares.put(platform, share);
        }
        return share;
    }

    /** Shares a link; icon is a Bitmap, a drawable id or an image URL. */
    public void share(SharePlatform platform, String title, String description, Object icon, String targetUrl) {
        getShare(platform).shareWebPage(title, description, icon, targetUrl);
    }

    public void shareBitmap(SharePlatform platform, Bitmap bitmap) {
        getShare(platform).shareBitmap(bitmap);
    }

    /** Shares the picture saved at path. */
    public void shareFile(SharePlatform platform, String path) {
        getShare(platform).shareLocalImage(path);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        for (SocialShare share : shares.values()) {
            // Every cached share sees every result, so each one has to ignore request codes it did
            // not start.
            share.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** Lets go of the platforms' share objects. */
    public void release() {
        // Only the references are dropped here; the share objects are not called.
        shares.clear();
    }

    /** WeChat chats or moments, through the WeChat app. */
    private class WeixinShare implements SocialShare {
        private static final int THUMB_SIZE = 150;
        private final boolean timeline;
        private final IWXAPI api;

        WeixinShare(boolean timeline) {
            this.timeline = timeline;
            // Registration with the app id happens once per WeixinShare, when it is created.
            api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false);
            api.registerApp("YOUR_WX_APP_ID");
        }

        @Override
        public void shareWebPage(String title, String description, Object icon, String targetUrl) {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = targetUrl;
            WXMediaMessage message = new WXMediaMessage(page);
            message.title = title;
            message.description = description;
            Bitmap thumb = null;
            // Only a Bitmap or a drawable id gives a thumbnail; with an image URL the page is sent
            // without one.
            if (icon instanceof Bitmap) {
                thumb = (Bitmap) icon;
            } else if (icon instanceof Integer) {
                thumb = BitmapFactory.decodeResource(activity.getResources(), (Integer) icon);
            }
            if (thumb != null) {
                // Scaled to a 150x150 square whatever the source's aspect ratio.
                message.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
            }
            send(message, "webpage");
        }

        @Override
        public void shareBitmap(Bitmap target) {
            WXMediaMessage message = new WXMediaMessage(new WXImageObject(target));
            // The full bitmap goes into the image object, and a 150x150 copy becomes its
            // thumbnail.
            message.setThumbImage(Bitmap.createScaledBitmap(target, THUMB_SIZE, THUMB_SIZE, true));
            send(message, "img");
        }

        @Override
        public void shareLocalImage(String localPath) {
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            // A file that can't be decoded is dropped without any message.
            if (bitmap != null) {
                shareBitmap(bitmap);
            }
        }

        private void send(WXMediaMessage message, String type) {
            // Without WeChat installed, the user sees a toast and nothing is sent.
            if (!api.isWXAppInstalled()) {
                Toast.makeText(activity, R.string.share_weixin_not_installed, Toast.LENGTH_SHORT).show();
                return;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The type prefix plus the current time gives each request its own transaction id.
            req.transaction = type + System.currentTimeMillis();
            req.message = message;
            // WXSceneTimeline posts to moments, and WXSceneSession sends to a chat.
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            // WeChat answers through its own callback activity, not onActivityResult.
        }
    }
}
