/*
 * Lets Volley's ImageLoader run with no cache: getBitmap always misses, so every request is loaded
 * anew, and putBitmap discards what it is given.
 */
package com.kk.poem.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Image cache that keeps nothing, for the loaders that always fetch.
 */
public class NoImageCache implements ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
    }
}
