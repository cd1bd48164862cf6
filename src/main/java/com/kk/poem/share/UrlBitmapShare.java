/*
 * Holds a helper that downloads an image URL, rewritten by ServerUrlRewriter, into a Bitmap; all
 * four SocialShare methods here have empty bodies.
 */
package com.kk.poem.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kk.poem.net.ServerUrlRewriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlBitmapShare implements SocialShare {
    private static final String LOG_TAG = "newshare_";
    private String title;
    private String summary;
    private String targetUrl;
    private Activity activity;
    private String imageUrl;
    private boolean ready = false;

    @Override
    public void shareWebPage(String title, String description, Object icon, String targetUrl) {

    }

    @Override
    public void shareBitmap(Bitmap target) {
    }

    @Override
    public void shareLocalImage(String localPath) {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Blocks until done. It connects, decodes the response stream and returns the Bitmap, or null
     * when the connection throws IOException or the bytes are not an image. Call it off the main
     * thread, since Android rejects network I/O there.
     */
    private Bitmap downloadBitmap(final String imageUrl) {
        URL url = null;
        try {
            url = new URL(ServerUrlRewriter.rewrite(imageUrl));
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        Bitmap bitmap = null;
        try {
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect step is limited, to 2000 ms.
            conn.setConnectTimeout(2000);// 设置超时时间为2秒
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();// 获得返回的输入流
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
