/*
 * Lets a caller be told when loading should show and hide.
 */
package com.kk.poem.praise;

public interface LoadingListener {
    void onShow();
    void onHide();
}
