/*
 * Robolectric tests that drive the settings-side screens through their views and check what each
 * one leaves behind: the picker's result intent, the two labels on a package row, the stored push
 * flag and the page a web view loads. Each test starts from JobTestSupport.freshApp. The download
 * test also runs the JobTestSupport server for its whole length and stops it in a finally block,
 * so a failed assertion does not leave the server running. That test learns when the downloader's
 * work has ended through local broadcasts, which tapAndConfirm registers for and waits on.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.provider.SettingsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The screens the settings and the about page open: background, content packages, push, agreements. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
    }

    /**
     * Builds an explicit intent for the given screen class on the Robolectric application;
     * buildActivity then launches it with whatever extras the caller adds.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void pickedBackgroundIsReturnedByNameAndAlias() {
        // The passed result name decides which row starts checked, and the poem name goes in under
        // the picker's own extra key.
        PickBackgroundActivity picker = Robolectric.buildActivity(PickBackgroundActivity.class,
                intent(PickBackgroundActivity.class)
                        .putExtra("pick_background_param_result_name", "pick_background_paper")
                        .putExtra("pick_background_param_poem_mingcheng", "春晓")).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_content);
        // With "pick_background_paper" passed in, row 1 is the one checked when the picker opens.
        assertEquals(1, list.getCheckedItemPosition());

        // Selecting row 2 and then pressing OK returns that row's name, pick_background_bamboo,
        // and its alias 竹青.
        shadowOf(list).performItemClick(2);
        picker.findViewById(R.id.pick_background_ok).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("pick_background_bamboo",
                shadow.getResultIntent().getStringExtra("pick_background_param_result_name"));
        assertEquals("竹青", shadow.getResultIntent().getStringExtra("pick_background_param_result_alias"));
        // The OK button both sets the result and finishes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void backFromThePickerReturnsNothing() {
        PickBackgroundActivity picker = Robolectric.buildActivity(PickBackgroundActivity.class,
                intent(PickBackgroundActivity.class)).setup().get();
        // The back arrow sets no result intent, so a null result shows that nothing was returned.
        picker.findViewById(R.id.image_back).performClick();
        assertNull(shadowOf(picker).getResultIntent());
    }

    /**
     * Builds the row for `position` fresh from the adapter instead of reading an on-screen child,
     * so it reflects the adapter's data after a download or delete; returns {state label, action
     * label}, e.g. {"未下载", "下载"} for a package that is not on the device.
     */
    private static String[] packageRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) row.findViewById(R.id.download_package_state)).getText().toString(),
                ((TextView) row.findViewById(R.id.download_package_action)).getText().toString()};
    }

    /**
     * Taps a package row's button, answers the dialog and waits for the downloader's last
     * broadcast of that step.
     */
    private static void tapAndConfirm(ListView list, int position, String lastBroadcast) throws InterruptedException {
        // Collects the actions received; the wait loop below stops as soon as this list is
        // non-empty.
        final List<String> received = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The filter admits a single action: "download_finished" gives
        // "com.kk.poem.action.broadcast_download_finished", so earlier broadcasts of the same step
        // do not end the wait.
        broadcasts.registerReceiver(receiver, new IntentFilter("com.kk.poem.action.broadcast_" + lastBroadcast));
        list.getAdapter().getView(position, null, list).findViewById(R.id.download_package_action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        // Waits for at most 6000 rounds of 10 ms, about 60 seconds, and each round runs the main
        // looper's queued tasks so that work posted back to the main thread gets delivered; if
        // nothing arrives the loop just ends, and the caller's next assertion on the row fails.
        for (int i = 0; i < 6000 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Unregistered so that this step's receiver does not collect broadcasts from the next
        // call.
        broadcasts.unregisterReceiver(receiver);
    }

    @Test
    public void aContentPackageIsDownloadedAndDeleted() throws Exception {
        JobTestSupport.startServer();
        try {
            DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            ListView list = (ListView) screen.findViewById(R.id.list_content);
            // Row 2 starts out not downloaded and offers the download action.
            assertArrayEquals(new String[]{"未下载", "下载"}, packageRow(list, 2));

            // On mobile data the package's own question comes first.
            tapAndConfirm(list, 2, "download_finished");
            // After the download the same row offers delete, and deleting puts it back in its
            // first state.
            assertArrayEquals(new String[]{"已下载", "删除"}, packageRow(list, 2));

            tapAndConfirm(list, 2, "delete_finished");
            assertArrayEquals(new String[]{"未下载", "下载"}, packageRow(list, 2));
        } finally {
            JobTestSupport.stopServer();
        }
    }

    @Test
    public void pushToggleIsKeptInTheSettings() {
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        CheckBox toggle = (CheckBox) screen.findViewById(R.id.push_setting_toggle);
        // The toggle starts checked, and a single click turns it off.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The click is written to SettingsProvider at once; a second, newly built screen reads it
        // back as unchecked.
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
