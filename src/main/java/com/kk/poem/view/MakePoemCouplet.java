/*
 * Concrete AbstractMakePoemCouplet that adds no behaviour; its constructor only passes the
 * resources and asset helper to the parent.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

public class MakePoemCouplet extends AbstractMakePoemCouplet {
    private static final String TAG = "AbstractMakePoemCouplet";

    public MakePoemCouplet(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
    }
}
