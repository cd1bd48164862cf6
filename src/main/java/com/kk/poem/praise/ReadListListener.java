/*
 * Notified after read records load, or an article is added or removed.
 */
package com.kk.poem.praise;

public interface ReadListListener {
    void onLoaded();
    void onAdded();
    void onRemoved();
}
