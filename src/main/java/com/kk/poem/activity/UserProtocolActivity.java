/*
 * Picks one of two bundled HTML pages from param_url_type and shows it in a WebView under the
 * matching title.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

/**
 * The user agreement (param_url_type 10) or the privacy policy (11), pages that ship in the assets,
 * in a WebView.
 */
public class UserProtocolActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);
        findViewById(R.id.image_back).setOnClickListener(this);
        // Only 11 selects the privacy page. A missing extra defaults to 10, and any other value, 3
        // for example, also gets the agreement.
        boolean privacy = getIntent().getIntExtra("param_url_type", 10) == 11;
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(privacy ? R.string.label_text_user_privacy_protocol : R.string.label_text_user_protocol);
        FontUtils.applyFont(this, titleText);
        WebView webView = (WebView) findViewById(R.id.protocol_webview);
        webView.loadUrl(privacy ? "file:///android_asset/protocol/privacy.html"
                : "file:///android_asset/protocol/agreement.html");
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
