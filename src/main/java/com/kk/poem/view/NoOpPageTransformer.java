/*
 * A PageTransformer that leaves pages untouched: transform does nothing and shouldSkipTransform
 * returns true.
 */
package com.kk.poem.view;

import android.view.View;

public class NoOpPageTransformer extends PageTransformer{

    @Override
    protected void transform(View page, float position) {
 
    }

    @Override
    public boolean shouldSkipTransform() {
        return true;
    }
}
