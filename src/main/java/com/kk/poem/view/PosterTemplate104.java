/*
 * Sets only the fields the AbstractMakePoemCouplet superclass draws from, namely the column
 * layout, background name and text colour, and inherits all drawing.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "seasons" poem template (type 104): the poem in vertical columns under a sun.
 */
public class PosterTemplate104 extends AbstractMakePoemCouplet {

    public PosterTemplate104(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        layout = LAYOUT_COLUMNS;
        backgroundName = "view_template_season";
        textColor = 0xFF4A3B2A;
    }
}
