/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the image of a share.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * An image to share.
 */
public class ImageObject {

    public Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
