/*
 * Leaves the layout as the superclass sets it and sets only the background name, text colour and
 * strip colour, inheriting all drawing.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "blessing" couplet (祝福满满, type 113): light gold characters on orange-red strips.
 */
public class PosterTemplate113 extends AbstractMakePoemCouplet {

    public PosterTemplate113(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        backgroundName = "view_template_zhufumanman";
        textColor = 0xFFFFE8A3;
        stripColor = 0xFFD9482B;
    }
}
