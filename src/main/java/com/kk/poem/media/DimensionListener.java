package com.kk.poem.media;

/**
 * Reports a crop's width and height, its start and end frames, and the item.
 */
public interface DimensionListener {
    public void onCropResult(int videoWidth, int videoHeight, int startFrame, int endFrame, PoemPlayItem item);
}
