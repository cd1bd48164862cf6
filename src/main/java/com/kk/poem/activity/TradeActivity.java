/*
 * Fills TextPageActivity with its title and text resources; the page has no logic of its own.
 */
package com.kk.poem.activity;

import com.kk.poem.R;

/**
 * Stand-in for the app recommendations of an ad network, which can't be had here: the page says
 * that there is nothing to recommend.
 */
public class TradeActivity extends TextPageActivity {

    public TradeActivity() {
        super(R.string.trade_title, R.string.trade_stand_in_text);
    }
}
