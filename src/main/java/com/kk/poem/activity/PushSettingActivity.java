/*
 * Shows a checkbox set from SettingsProvider.isPushEnabled and writes each change back with
 * setPushEnabled. The checkbox and the back button share one click listener, which tells them
 * apart by the view.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.FontUtils;

/**
 * Push on or off, kept in the settings.
 */
public class PushSettingActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox pushToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.label_setting_functionpackagepush_button_id);
        pushToggle = (CheckBox) findViewById(R.id.push_setting_toggle);
        pushToggle.setChecked(SettingsProvider.isPushEnabled(this));
        pushToggle.setOnClickListener(this);
        FontUtils.applyFont(this, titleText, pushToggle);
    }

    @Override
    public void onClick(View v) {
        if (v == pushToggle) {
            // By the time the click listener runs the checkbox has already toggled, so isChecked
            // gives the new value to store.
            SettingsProvider.setPushEnabled(this, pushToggle.isChecked());
        } else {
            // The back button is the only other view given this listener.
            finish();
        }
    }
}
