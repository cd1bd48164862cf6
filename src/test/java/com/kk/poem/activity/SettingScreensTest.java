package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.kk.poem.R;
import com.kk.poem.provider.SettingsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The screens the settings and the about page open: background, push and agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void pickedBackgroundIsReturnedByNameAndAlias() {
        PickBackgroundActivity picker = Robolectric.buildActivity(PickBackgroundActivity.class,
                intent(PickBackgroundActivity.class)
                        .putExtra("pick_background_param_result_name", "pick_background_paper")
                        .putExtra("pick_background_param_poem_mingcheng", "春晓")).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_content);
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(2);
        picker.findViewById(R.id.pick_background_ok).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("pick_background_bamboo",
                shadow.getResultIntent().getStringExtra("pick_background_param_result_name"));
        assertEquals("竹青", shadow.getResultIntent().getStringExtra("pick_background_param_result_alias"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void backFromThePickerReturnsNothing() {
        PickBackgroundActivity picker = Robolectric.buildActivity(PickBackgroundActivity.class,
                intent(PickBackgroundActivity.class)).setup().get();
        picker.findViewById(R.id.image_back).performClick();
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void pushToggleIsKeptInTheSettings() {
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        CheckBox toggle = (CheckBox) screen.findViewById(R.id.push_setting_toggle);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(SettingsProvider.isPushEnabled(screen));
        PushSettingActivity again = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.push_setting_toggle)).isChecked());
    }

    @Test
    public void urlTypeElevenShowsThePrivacyPolicy() {
        UserProtocolActivity screen = Robolectric.buildActivity(UserProtocolActivity.class,
                intent(UserProtocolActivity.class).putExtra("param_url_type", 11)).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.protocol_webview);
        assertEquals("file:///android_asset/protocol/privacy.html", shadowOf(webView).getLastLoadedUrl());
    }
}
