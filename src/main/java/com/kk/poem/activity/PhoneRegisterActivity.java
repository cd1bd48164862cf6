/*
 * A fixed text page with its own title and the phone text it shares with PhoneLoginActivity.
 */
package com.kk.poem.activity;

import com.kk.poem.R;

/**
 * Stand-in for registering by SMS, a service that can't be had here: the page says so.
 */
public class PhoneRegisterActivity extends TextPageActivity {

    public PhoneRegisterActivity() {
        super(R.string.phone_register_title, R.string.phone_stand_in_text);
    }
}
