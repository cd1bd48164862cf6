package com.kk.poem.view;

import android.content.res.Resources;

import com.kk.poem.util.AssetHelper;

/**
 * The "golden monkey" couplet (金猴献瑞, type 111): gold characters on dark red strips.
 */
public class JinhouxianruiCoupletView extends AbstractMakePoemCouplet {

    public JinhouxianruiCoupletView(Resources resources, AssetHelper assetHelper) {
        super(resources, assetHelper);
        backgroundName = "view_template_jinhouxianrui";
        textColor = 0xFFF6D77B;
        stripColor = 0xFFB22222;
    }
}
