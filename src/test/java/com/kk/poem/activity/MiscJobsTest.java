/*
 * Builds activities directly with Robolectric and advances the main looper itself to test night
 * mode, back-to-exit, the event page's JavaScript bridge and the forum guide. The night-mode test
 * goes from a toggle in main, through NightModeAnimationActivity, to a restarted main, reading the
 * intent each step starts. The bridge tests reach the object the WebView exposes under "kkdict"
 * and call its methods by reflection, idling after each call so that posted work runs. The guide
 * test checks which of main's two tagged fragments is visible after a guide start, a plain start
 * with a tab click, and a recreate.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ToggleButton;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.provider.AudioDownloadDao;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ThemeChecker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Night mode (jobs.md P12) and the misc jobs: the event page, the exit, the BBS guide (Q1-Q3). */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    private static MainActivity startMain(Intent intent) {
        // setup() runs create, start and resume; the one-second idle then runs whatever was posted
        // with a delay up to that time.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    private static boolean isNight(MainActivity main) {
        // Only the night bits of uiMode are compared, so other ui-mode flags do not matter.
        return (main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int background(MainActivity main) {
        // The cast assumes the window background is a plain color drawable.
        return ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void nightToggleRestartsMainInTheNightTheme() throws Exception {
        // The last switch time is a static field, so it can outlive a test; it is reset through
        // reflection, and setLong takes null because the field is static.
        Field lastSwitch = ThemeChecker.class.getDeclaredField("lastSwitch");
        lastSwitch.setAccessible(true);
        lastSwitch.setLong(null, -3000L); // no switch ran before this test's clock
        MainActivity main = startMain(new Intent(JobTestSupport.context(), MainActivity.class));
        assertFalse(isNight(main));
        int day = background(main);
        main.findViewById(R.id.side_bar_night_togglebutton).performClick();
        // The setting is stored before main finishes, so the restarted main can read it.
        assertTrue(SettingsProvider.isNightMode(main));
        assertTrue(main.isFinishing());
        Intent animation = shadowOf(main).getNextStartedActivity();
        assertEquals(NightModeAnimationActivity.class.getName(), animation.getComponent().getClassName());
        // The default here is true, so this passes only if the extra is present and false.
        assertFalse(animation.getBooleanExtra("param_poem_night_mode", true));

        NightModeAnimationActivity switching = Robolectric.buildActivity(NightModeAnimationActivity.class,
                animation).setup().get();
        switching.onBackPressed(); // the back key waits for the switch
        assertFalse(switching.isFinishing());
        // The animation screen finishes by itself once the switch is done, and it starts main
        // again.
        assertTrue(JobTestSupport.idleUntil(switching::isFinishing));
        Intent restart = shadowOf(switching).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity night = startMain(restart);
        assertTrue(isNight(night));
        // main_bg_color is resolved against the night configuration, and it differs from the day
        // background recorded earlier.
        assertEquals(night.getColor(R.color.main_bg_color), background(night));
        assertNotEquals(day, background(night));
        // The toggle shows checked again after the restart, taken from the stored setting.
        assertTrue(((ToggleButton) night.findViewById(R.id.side_bar_night_togglebutton)).isChecked());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws InterruptedException {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first press only shows the exitApp toast and does not finish.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exitApp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2100); // the exit reads the wall clock
        main.onBackPressed(); // too late: only the toast again
        assertFalse(main.isFinishing());
        // This third press comes within two seconds of the second, so main finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // nothing plays, so leaving stops the playback service
        List<String> sent = new ArrayList<String>();
        // The receiver is registered before destroy so that it catches the stop broadcast sent
        // while leaving.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("com.kk.poem.action.broadcast_stop_play_service"));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one stop broadcast is sent, and the static isAlive flag is false after destroy.
        assertEquals(1, sent.size());
        assertFalse(MainActivity.isAlive);
    }

    private static Object bridge(EventActivity event) {
        // The shadow returns the object registered with addJavascriptInterface under "kkdict".
        return shadowOf((WebView) event.findViewById(R.id.web_content)).getJavascriptInterface("kkdict");
    }

    private static void call(Object bridge, String method, Class<?> type, Object arg) throws Exception {
        // A null type means the method takes no argument; otherwise it is looked up with exactly
        // one parameter of that type.
        Method m = type == null ? bridge.getClass().getMethod(method)
                : bridge.getClass().getMethod(method, type);
        m.setAccessible(true);
        m.invoke(bridge, type == null ? new Object[0] : new Object[]{arg});
        // Idling lets any work that the bridge method posted to the main thread run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's kkdict bridge: a recitation download, an APK download, close; the host white list. */
    @Test
    public void eventPageBridgeDownloadsAndCloses() throws Exception {
        // The white list is read from this preferences file, so it is written before the activity
        // is built.
        JobTestSupport.context().getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit()
                .putString("webview_white_list", "static.example").commit();
        EventActivity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(JobTestSupport.context(), EventActivity.class)
                        .putExtra(EventActivity.EXTRA_URL, "http://static.example/event.html")).setup().get();
        WebView page = (WebView) event.findViewById(R.id.web_content);
        assertEquals("http://static.example/event.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A subdomain of a listed host is allowed: shouldInterceptRequest returns null and the
        // WebView loads it.
        assertNull(client.shouldInterceptRequest(page, "http://cdn.static.example/a.js"));
        // Any other host gets a response with no data, so nothing is loaded.
        assertNull(client.shouldInterceptRequest(page, "http://other.example/a.js").getData());
        // A host that only contains the listed name inside a longer label is blocked too, so
        // matching is by domain, not by substring.
        assertNull(client.shouldInterceptRequest(page, "http://nostatic.example/a.js").getData());

        Object bridge = bridge(event);
        // Audio 2 is requested; the confirm dialog for mobile data must be accepted before the
        // download is stored in AudioDownloadDao.
        call(bridge, "startDownload", int.class, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick(); // mobile data
        assertTrue(JobTestSupport.idleUntil(() -> !AudioDownloadDao.loadDownloads(event).isEmpty()));
        assertTrue(AudioDownloadSettings.isAudioDownloaded(2));

        call(bridge, "startApkDownload", String.class, "http://download.example/poem.apk");
        // The APK download goes out as a broadcast; the first one with the download action is
        // picked from all broadcasts sent.
        Intent apk = shadowOf(event.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.kk.poem.action_broadcast_download_file".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(apk);
        assertEquals("http://download.example/poem.apk", apk.getStringExtra("param_download_url"));

        // close takes no argument and finishes the event screen.
        call(bridge, "close", null, null);
        assertTrue(event.isFinishing());
    }

    @Test
    public void bbsGuideGoesToTheBbsTabOrBackToTheSearch() {
        ChasheActivity guide = Robolectric.buildActivity(ChasheActivity.class).setup().get();
        // The forum button starts main with param_guide_from set to 1 and finishes the guide.
        guide.findViewById(R.id.bbs_btn).performClick();
        Intent main = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("param_guide_from", 0));
        assertTrue(guide.isFinishing());
        MainActivity fromGuide = startMain(main);
        // A guide start shows the "bbs_content" fragment and hides "poem_content".
        Fragment bbs = fromGuide.getSupportFragmentManager().findFragmentByTag("bbs_content");
        assertTrue(bbs != null && bbs.isVisible());
        assertFalse(fromGuide.getSupportFragmentManager().findFragmentByTag("poem_content").isVisible());
        // the poem tab of a plain start: the forum, made now, stays hidden behind it
        MainActivity plain = startMain(new Intent(JobTestSupport.context(), MainActivity.class));
        // The shici button brings the poem content to the front, while the forum content built at
        // start stays hidden.
        plain.findViewById(R.id.side_bar_shici_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plain.getSupportFragmentManager().findFragmentByTag("poem_content").isVisible());
        assertFalse(plain.getSupportFragmentManager().findFragmentByTag("bbs_content").isVisible());
        // the forum tab, turned with the phone: the rebuilt screen keeps the forum alone in front
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class,
                new Intent(JobTestSupport.context(), MainActivity.class)).setup();
        turned.get().findViewById(R.id.side_bar_chashe_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds main as a rotation would; the forum chosen before must still be the
        // only visible content.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(turned.get().getSupportFragmentManager().findFragmentByTag("bbs_content").isVisible());
        assertFalse(turned.get().getSupportFragmentManager().findFragmentByTag("poem_content").isVisible());

        // A guide started with a search term forwards it to PoemSearchActivity.
        guide = Robolectric.buildActivity(ChasheActivity.class, new Intent(JobTestSupport.context(), ChasheActivity.class)
                .putExtra("input_search", "茶")).setup().get();
        // 3600 ms of looper time are idled so that the guide's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        Intent search = shadowOf(guide).getNextStartedActivity();
        assertEquals(PoemSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("茶", search.getStringExtra("input_search"));
    }
}
