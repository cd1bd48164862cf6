/*
 * ViewPager calls transformPage for each visible page, and subclasses supply only transform. A
 * subclass whose shouldSkipTransform returns true turns every call into a no-op, and the pages
 * keep whatever state they already have.
 */
package com.kk.poem.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the app's page transformers: transformPage hands each page to transform unless the
 * subclass says the transform can be skipped.
 */
public abstract class PageTransformer implements ViewPager.PageTransformer {

    /**
     * Applies the effect to one page; position is 0 for the centred page, -1 and 1 one page off.
     */
    protected abstract void transform(View page, float position);

    /**
     * True when the transformer changes nothing, so the pages can be left alone.
     */
    public boolean shouldSkipTransform() {
        // By default the effect is applied.
        return false;
    }

    @Override
    public void transformPage(View page, float position) {
        if (!shouldSkipTransform()) {
            transform(page, position);
        }
    }
}
