/*
 * A single callback, where position is the index of the tapped banner.
 */
package com.kk.poem.bean;

/**
 * Told which banner of a banner view was tapped.
 */
public interface OnBannerClickListener {
    void onWhichBannerClick(int position);
}
