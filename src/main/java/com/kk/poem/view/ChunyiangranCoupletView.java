/*
 * The constructor only fills in the couplet template's background name and colours. The layout
 * stays the base class's couplet default, so all drawing is done by AbstractMakePoemCouplet.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "spring" couplet (春意盎然, type 110): gold characters on red strips.
 */
public class ChunyiangranCoupletView extends AbstractMakePoemCouplet {

    public ChunyiangranCoupletView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        backgroundName = "view_template_chunyiangran";
        textColor = 0xFFF6D77B;
        stripColor = 0xFFC8322F;
    }
}
