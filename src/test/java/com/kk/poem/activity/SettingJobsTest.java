/*
 * Robolectric tests of the settings, font and about screens, run against a freshly started local
 * server and cleared app state. A local broadcast receiver collects the suffixes of the
 * download-finished and delete-finished actions. The font tests can therefore confirm a dialog and
 * wait for the matching suffix before checking files, list sizes and stored preferences. Most
 * tests open screens with open and check which screen a click starts with nextStarted. A settings
 * screen opened earlier in a test is asserted again after later screens change settings, so
 * changes must reach screens that are already open.
 */
package com.kk.poem.activity;

import static com.kk.poem.activity.ForumScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.BackgroundPrefs;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The jobs of the settings screen, the font screen and the about screen (jobs.md P1-P11). */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action prefix is stripped, so "com.kk.poem.action.broadcast_download_finished"
            // is stored as "download_finished".
            broadcasts.add(intent.getAction().substring("com.kk.poem.action.broadcast_".length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
        IntentFilter filter = new IntentFilter("com.kk.poem.action.broadcast_download_finished");
        filter.addAction("com.kk.poem.action.broadcast_delete_finished");
        LocalBroadcastManager.getInstance(JobTestSupport.context()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(JobTestSupport.context()).unregisterReceiver(receiver);
        JobTestSupport.stopServer();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the short class name such as ".activity.AboutActivity", or null when nothing was
        // started or the intent has no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void textSizeChosenInTheSettingsSizesThePoemText() throws Exception {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.fontsize_large_btn).performClick();
        // The large button confirms with a toast. The detail screen for poem 2 must then draw its
        // text at the big dimension, within 0.01.
        assertEquals(settings.getString(R.string.fontsize_change_big), ShadowToast.getTextOfLatestToast());

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(settings, DetailActivity.class).putExtra("_id", 2)).setup().get();
        TextView content = (TextView) detail.findViewById(R.id.poem_content_tv);
        assertTrue(JobTestSupport.idleUntil(() -> content.getText().length() > 0));
        assertEquals(detail.getResources().getDimension(R.dimen.text_size_big), content.getTextSize(), 0.01f);
    }

    private static View rowButton(ListView list, int position) {
        // A freshly built row, whose button's listener is whatever getView set.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.font_button_layout);
    }

    /**
     * OK is clicked on the newest dialog, and the method waits until the named broadcast arrives.
     */
    private void confirmAndWaitFor(String broadcast) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> broadcasts.contains(broadcast)));
    }

    /** A font downloaded, chosen in its traditional copy (the texts turn traditional) and deleted. */
    @Test
    public void fontIsDownloadedChosenTraditionalAndDeleted() throws Exception {
        SettingActivity settings = open(SettingActivity.class);
        assertEquals("华文中宋(简)", text(settings, R.id.font_select_setting_selected_text));
        settings.findViewById(R.id.setting_font_select_button_id).performClick();
        assertEquals(".activity.FontSettingActivity", nextStarted(settings));

        FontSettingActivity fonts = open(FontSettingActivity.class);
        ListView list = (ListView) fonts.findViewById(R.id.font_content_lsw);
        // There are 9 fonts at first. Downloading row 6 puts the file under the storage root and
        // grows the list to 10, with the traditional copy at position 7.
        assertEquals(9, list.getCount());
        rowButton(list, 6).performClick(); // 锐字云字库楷体, on mobile data: asked first
        confirmAndWaitFor("download_finished");
        String fontFile = StoragePaths.rootPath + "font/font_ruikt.ttf";
        assertTrue(new File(fontFile).isFile());
        assertEquals(10, list.getCount()); // its traditional copy follows it

        // Choosing row 7 turns the font screen's title traditional at once. Saving finishes the
        // screen, stores the path and flag, and turns the already open settings screen traditional
        // too.
        shadowOf(list).performItemClick(7);
        assertEquals("字體選擇", text(fonts, R.id.font_select_title));
        fonts.findViewById(R.id.font_select_save_btn).performClick();
        assertTrue(fonts.isFinishing());
        assertEquals(fontFile, NetworkUtils2.getFontPath(fonts));
        assertTrue(NetworkUtils2.isTraditionalChinese(fonts));
        assertEquals("設置", text(settings, R.id.title_only_bar_name));
        assertEquals("锐字云字库楷体(繁)", text(settings, R.id.font_select_setting_selected_text));

        fonts = open(FontSettingActivity.class);
        list = (ListView) fonts.findViewById(R.id.font_content_lsw);
        assertEquals(10, list.getCount());
        // A long press on row 6 deletes the font. The list shrinks back to 9, and the path, the
        // traditional flag and the settings title revert to their defaults.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 6, 6);
        confirmAndWaitFor("delete_finished");
        assertFalse(new File(fontFile).exists());
        assertEquals(9, list.getCount());
        assertEquals(NetworkUtils2.DEFAULT_FONT_PATH, NetworkUtils2.getFontPath(fonts));
        assertFalse(NetworkUtils2.isTraditionalChinese(fonts));
        assertEquals("设置", text(settings, R.id.title_only_bar_name));
    }

    /** 全新硬笔楷书 changes the text sizes: the open screens close and MainActivity starts again for it. */
    @Test
    public void handwritingFontRestartsMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingActivity settings = open(SettingActivity.class);
        FontSettingActivity fonts = open(FontSettingActivity.class);
        ListView list = (ListView) fonts.findViewById(R.id.font_content_lsw);
        // This font has no traditional copy, so the list stays at 9. Idling the looper lets the
        // posted finishes run on the settings and main screens.
        rowButton(list, 3).performClick();
        confirmAndWaitFor("download_finished");
        assertEquals(9, list.getCount()); // no traditional copy of this one
        shadowOf(list).performItemClick(3);
        fonts.findViewById(R.id.font_select_save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        // The restart is delayed, so the clock is advanced 300 ms before reading the next started
        // activity and rebuilding MainActivity from that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Locale.FRENCH, again.getResources().getConfiguration().locale);
    }

    @Test
    public void pickedBackgroundIsShownAndKept() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.setting_pick_background_button_id).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // The picker is told the current background, which is the default one on a fresh app.
        assertEquals(PickBackgroundActivity.DEFAULT_BACKGROUND, pick.getStringExtra("pick_background_param_result_name"));

        // A picker result is delivered directly. The alias must show on this screen and on a new
        // one, and the name must be stored.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("pick_background_param_result_name", "pick_background_bamboo")
                .putExtra("pick_background_param_result_alias", "竹青"));
        assertEquals("竹青", text(settings, R.id.pick_background_setting_selected_text));
        assertEquals("竹青", text(open(SettingActivity.class), R.id.pick_background_setting_selected_text));
        BackgroundPrefs.BackgroundConfig config = new BackgroundPrefs.BackgroundConfig();
        BackgroundPrefs.load(settings, config);
        assertEquals("pick_background_bamboo", config.name);
    }

    @Test
    public void searchHistoryToggleIsKept() {
        SettingActivity settings = open(SettingActivity.class);
        // The click turns recording off. Both the stored setting and a newly opened screen's
        // toggle reflect it.
        settings.findViewById(R.id.setting_record_history_togglebutton_id).performClick();
        assertFalse(SettingsProvider.isRecordHistoryEnabled(settings));
        assertFalse(((CompoundButton) open(SettingActivity.class)
                .findViewById(R.id.setting_record_history_togglebutton_id)).isChecked());
    }

    /** Push settings, offline packages, app recommendations (shown when the online parameter says so), about. */
    @Test
    public void settingRowsOpenTheirScreens() {
        SettingActivity settings = open(SettingActivity.class);
        // The recommendation row is gone by default. performClick still fires its listener, so the
        // loop checks every row's target.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_app_recommend_button_id).getVisibility());
        int[] rows = {R.id.setting_functionpackagepush_button_id, R.id.setting_functionpackagedownload_button_id,
                R.id.setting_app_recommend_button_id, R.id.setting_about_button_id};
        String[] screens = {".activity.PushSettingActivity", ".activity.DownloadActivity",
                ".activity.TradeActivity", ".activity.AboutActivity"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i], nextStarted(settings));
        }
        // Setting the app_recommend online value to "1" makes a new settings screen show that row.
        JobTestSupport.context().getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit()
                .putString("app_recommend", "1").commit();
        assertEquals(View.VISIBLE, open(SettingActivity.class).findViewById(R.id.setting_app_recommend_button_id).getVisibility());
        TradeActivity trade = open(TradeActivity.class);
        assertEquals(trade.getString(R.string.trade_stand_in_text), text(trade, R.id.text_page_content));
    }

    /** Feedback ends at the feedback service's stand-in: no unread reply, no page. So does rating with no market. */
    @Test
    public void feedbackAndRatingEndAtTheirStandIns() {
        SettingActivity settings = open(SettingActivity.class);
        // The red dot stays invisible, and neither the feedback click nor the rating click starts
        // an activity.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.image_reddot).getVisibility());
        settings.findViewById(R.id.setting_feedback_button_id).performClick();
        settings.findViewById(R.id.setting_guli_button_id).performClick();
        assertEquals(null, nextStarted(settings));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        AboutActivity about = open(AboutActivity.class);
        assertEquals("v" + StoragePaths.versionName, text(about, R.id.version_tv_id));
        about.findViewById(R.id.button_check_update).performClick();
        about.findViewById(R.id.text_user_protocol).performClick();
        Intent protocol = shadowOf(about).getNextStartedActivity();
        // The agreement opens with URL type 10. Three taps on the icon copy a text beginning with
        // the push token label and show a toast.
        assertEquals(10, protocol.getIntExtra("param_url_type", 0));
        for (int i = 0; i < 3; i++) {
            about.findViewById(R.id.image_icon).performClick();
        }
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("UMengPushDeviceToken: "));
        assertEquals("Push Key Copied!", ShadowToast.getTextOfLatestToast());
    }

    /** The WeChat guide: a long press saves the QR code; with no WeChat app nothing opens. */
    @Test
    public void weChatGuideSavesTheQrCode() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.setting_weixin_button_id).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // A long press on the guide image writes the QR file under the storage root and dismisses
        // the dialog.
        guide.findViewById(R.id.guide_bg).performLongClick();
        assertTrue(new File(StoragePaths.rootPath + "download/qrcode.jpg").isFile());
        assertFalse(guide.isShowing());
    }
}
