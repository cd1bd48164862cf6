/*
 * A fixed text page with its own title and the phone text it shares with PhoneRegisterActivity.
 */
package com.kk.poem.activity;

import com.kk.poem.R;

/**
 * Stand-in for sign-in by SMS, a service that can't be had here: the page says so and sends the
 * user back to the other ways of signing in.
 */
public class PhoneLoginActivity extends TextPageActivity {

    public PhoneLoginActivity() {
        super(R.string.phone_login_title, R.string.phone_stand_in_text);
    }
}
