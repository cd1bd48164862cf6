/*
 * Scales each page to 1 - |position| as it moves off center, clamped from below at minScale. Pages
 * beyond ±1 keep their scale.
 */
package com.kk.poem.view;

import android.view.View;

/**
 * 缩小变大的动画效果
 */
public class ScalePageTransformer2 extends PageTransformer {

    private float minScale;

    public ScalePageTransformer2(float minScale) {
        this.minScale = minScale;
    }

    @Override
    protected void transform(View view, float position) {
        // Delegates to transformPage, so both entry points give the same scaling.
        transformPage(view, position);
    }

    @Override
    public void transformPage(View page, float position) {
        // With minScale 0.8, position -0.1 gives 0.9 and -0.5 clamps to 0.8. Position 0.1 gives
        // 0.9 and 0.3 clamps to 0.8.
        if (position >= -1 && position <= 0) {
            if (position > minScale - 1) {
                page.setScaleX(1 + position);
                page.setScaleY(1 + position);
            } else {
                page.setScaleX(minScale);
                page.setScaleY(minScale);
            }
        } else if (position > 0 && position <= 1) {
            if (position < 1 - minScale) {
                page.setScaleX(1 - position);
                page.setScaleY(1 - position);
            } else {
                page.setScaleX(minScale);
                page.setScaleY(minScale);
            }
        }
    }
}
