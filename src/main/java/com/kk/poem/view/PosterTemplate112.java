/*
 * Leaves the layout as the superclass sets it and sets only the background name, text colour and
 * strip colour, inheriting all drawing.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "student" couplet (学子励志, type 112): white characters on blue strips, no top strip.
 */
public class PosterTemplate112 extends AbstractMakePoemCouplet {

    public PosterTemplate112(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        backgroundName = "view_template_xuezhilizhi";
        textColor = 0xFFFFFFFF;
        stripColor = 0xFF2E4A7D;
    }
}
