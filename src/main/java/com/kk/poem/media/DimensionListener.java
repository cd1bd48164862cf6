package com.kk.poem.media;

/**
 * Reports a change of the play state, with the position and duration in ms, the buffered percent
 * and the item.
 */
public interface DimensionListener {
    public void onPlayStateChanged(int state, int currentTime, int duration, int buffer, PoemPlayItem item);
}
