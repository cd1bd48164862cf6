/*
 * Shows a title and a text taken from two string resources given to the constructor, and the back
 * button closes the page. Subclasses pass the ids from a no-argument constructor and may replace
 * contentText after super.onCreate.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

/**
 * A page with a title and a text under it; the back button closes it. Subclasses name the two
 * strings.
 */
public abstract class TextPageActivity extends BaseActivity implements View.OnClickListener {

    private final int titleRes;

    private final int textRes;

    protected TextView titleText;

    protected TextView contentText;

    /**
     * Android creates activities through the no-argument constructor, so subclasses call this from
     * theirs.
     */
    protected TextPageActivity(int titleRes, int textRes) {
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        findViewById(R.id.image_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(titleRes);
        contentText = (TextView) findViewById(R.id.text_page_content);
        contentText.setText(textRes);
        FontUtils.applyFont(this, titleText, contentText);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is given this listener.
        finish();
    }
}
