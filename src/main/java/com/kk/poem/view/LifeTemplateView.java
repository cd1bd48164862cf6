package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "life" poem template (type 102): the poem in centred rows on a pale green background.
 */
public class LifeTemplateView extends AbstractMakePoemCouplet {

    public LifeTemplateView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        layout = LAYOUT_ROWS;
        backgroundName = "view_template_life";
        textColor = 0xFF3B4A2B;
    }
}
