/*
 * Tests the launch path from SplashActivity to MainActivity against a StubServer started for each
 * test. AppLaunch.runSplash runs the splash; passing its result to startMain yields a MainActivity
 * controller, or null when the splash ended. The tests check the copied database file and the poem
 * list, the toast shown when storage permission is denied, and the screen shown when storage is
 * full. That screen must be closable with the back key.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.launch.AppLaunch;
import com.kk.poem.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start: from the launcher's SplashActivity to MainActivity, and a denied storage permission. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; the port it returns forms the address published
        // in poem.server.
        System.setProperty("poem.server", "http://127.0.0.1:" + StubServer.start(0));
    }

    @After
    public void tearDown() {
        // Stops the server and clears the property, so a later test never reaches a server that
        // has stopped.
        StubServer.stop();
        System.clearProperty("poem.server");
    }

    @Test
    public void splashCopiesTheDatabasesAndOpensThePoemPage() throws Exception {
        // With true the splash hands over to MainActivity; the false case below leaves a finishing
        // splash and no MainActivity.
        ActivityController<MainActivity> main = AppLaunch.startMain(AppLaunch.runSplash(true));
        assertNotNull(main);
        LiteDatabaseHelper db = LiteDatabaseHelper.getInstance();
        // The database file named by getDbDir() + getDbName() must exist once the splash is done.
        assertTrue(new File(db.getDbDir() + db.getDbName()).isFile());
        ViewGroup list = main.get().findViewById(R.id.poem_collect_list);
        assertTrue(containsText(list, "静夜思"));
    }

    @Test
    public void deniedStorageToastsAndEndsTheSplash() throws Exception {
        SplashActivity splash = AppLaunch.runSplash(false);
        assertTrue(splash.isFinishing());
        assertNull(AppLaunch.startMain(splash));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rationale_permissions_storage_deny),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullStorageShowsTheFailureAndBackLeaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 10, 1 << 10, 1 << 10); // 4 MiB free
        // All three permissions are granted, so the only failure left for the splash is low free
        // space.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String full = app.getString(R.string.splash_sdcard_full);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(splash.getWindow().getDecorView(), full)));
        // Back is sent as a down and an up event, as a real key press would be.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
    }

    /**
     * Looks for an exact text match, and unlike Screens.shows it also searches views that are not
     * visible.
     */
    private static boolean containsText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (containsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
