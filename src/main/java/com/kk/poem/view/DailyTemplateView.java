/*
 * Sets three inherited fields in its constructor (the row layout, the background name and the text
 * colour) and adds no other behaviour.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "daily" poem template (type 103): the poem in centred rows on a paper background.
 */
public class DailyTemplateView extends AbstractMakePoemCouplet {

    public DailyTemplateView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        layout = LAYOUT_ROWS;
        backgroundName = "view_template_daily";
        textColor = 0xFF3D3D3D;
    }
}
