/*
 * Sets inherited fields in its constructor (the background name, text colour and strip colour) and
 * leaves the layout field as the base class sets it.
 */
package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "lucky new year" couplet (福气春节, type 114): yellow characters on crimson strips.
 */
public class FuqichunjieCoupletView extends AbstractMakePoemCouplet {

    public FuqichunjieCoupletView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        backgroundName = "view_template_fuqichunjie";
        textColor = 0xFFFFD166;
        stripColor = 0xFFC1121F;
    }
}
