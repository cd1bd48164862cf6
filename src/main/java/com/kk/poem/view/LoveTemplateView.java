package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "love" poem template (type 100): the poem in centred rows on a rose background.
 */
public class LoveTemplateView extends AbstractMakePoemCouplet {

    public LoveTemplateView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        layout = LAYOUT_ROWS;
        backgroundName = "view_template_love";
        textColor = 0xFF6B2D36;
    }
}
