/*
 * Holds only two final fields. The tag is a fresh Object, so it equals no other holder's tag, and
 * the page map starts empty.
 */
package com.kk.poem.net;

import android.util.SparseIntArray;

/**
 * A screen's request state: the tag its requests carry, so that leaving the screen can cancel them
 * with RequestQueue.cancelAll(tag), and the page numbers whose results already arrived.
 */
public class RequestHolder {
    public final Object tag = new Object();
    public final SparseIntArray loadedPages = new SparseIntArray();
}
