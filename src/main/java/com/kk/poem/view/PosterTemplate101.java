/*
 * Sets only the fields the AbstractMakePoemCouplet superclass draws from, namely the column
 * layout, background name and text colour, and inherits all drawing.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "parting" poem template (type 101): the poem in vertical columns on a grey-blue background.
 */
public class PosterTemplate101 extends AbstractMakePoemCouplet {

    public PosterTemplate101(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        layout = LAYOUT_COLUMNS;
        backgroundName = "view_template_separate";
        textColor = 0xFF2F3E46;
    }
}
