/*
 * Starts with TextPageActivity's fixed text, then replaces the content with a format that includes
 * the phone number.
 */
package com.kk.poem.activity;

import android.os.Bundle;

import com.kk.poem.R;

/**
 * Stand-in for checking a phone number by an SMS code, a service that can't be had here: the page
 * names the number it was given (param_phone_number) and says that no code can be sent.
 */
public class ValidatePhoneActivity extends TextPageActivity {

    public ValidatePhoneActivity() {
        super(R.string.validate_phone_title, R.string.phone_stand_in_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because it creates contentText and sets the default text
        // that this line overwrites.
        super.onCreate(savedInstanceState);
        contentText.setText(getString(R.string.validate_phone_stand_in_text,
                getIntent().getStringExtra("param_phone_number")));
    }
}
