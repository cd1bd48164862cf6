/*
 * Keeps decoded bitmaps by URL for Volley's ImageLoader in an LruCache whose capacity is counted
 * in bytes, evicting the least recently used bitmaps first once maxBytes is passed.
 */
package com.kk.poem.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of decoded bitmaps, bounded by their byte size, for the cached image loaders.
 */
public class LruImageCache extends LruCache<String, Bitmap> implements ImageCache {

    public LruImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counted in bytes to match maxBytes; e.g. a 100×100 ARGB_8888 bitmap counts 40000.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public void clear() {
        evictAll();
    }
}
