/*
 * Boots the app end to end under Robolectric. launch starts the StubServer and, when given a
 * userId:token identity, hands it to both sign-in classes. It then runs the splash through its
 * permission prompt, builds MainActivity from the intent the splash fired, and prints the visible
 * view tree. runSplash and startMain are public and static so that other code can reuse the same
 * start-up; they must run in that order, because startMain consumes the started intent that
 * runSplash only peeked at. The server is stopped in a finally block, so a failed start-up does
 * not leave it running.
 */
package com.kk.poem.launch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.stub.server.StubServer;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Starts the app under Robolectric as a user would: the server stand-in on a free port, SplashActivity
 * as the launcher starts it, the permission request answered with "allow", the splash copying the
 * databases and going on to MainActivity, whose visible screen is printed. Not matched by surefire
 * (no Test suffix): run it from {@link AppMain#main}. With -Dpoem.identity=userId:token the QQ and
 * Weibo sign-in stand-ins hand that identity back on login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        int port = StubServer.start(0);
        System.setProperty("poem.server", "http://127.0.0.1:" + port);
        String identity = System.getProperty("poem.identity");
        // split with a limit of 2 keeps any further colons inside the token; a value without a
        // colon sets no identity.
        if (identity != null && identity.contains(":")) {
            String[] parts = identity.split(":", 2);
            Tencent.setIdentity(parts[0], parts[1]);
            SsoHandler.setIdentity(parts[0], parts[1]);
        }
        try {
            // startMain returns null when the splash started nothing, or something other than
            // MainActivity, which then fails the assertion below.
            ActivityController<MainActivity> main = startMain(runSplash(true));
            assertNotNull("the splash did not go on to MainActivity", main);
            Activity activity = main.get();
            System.out.println("[AppLaunch] started " + activity.getClass().getName());
            dump(activity.getWindow().getDecorView(), 1);
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Launches SplashActivity as the launcher does, answers its permission request (allow or deny)
     * and runs the main looper until the splash starts the next screen or finishes; the first-run
     * guide's start button is tapped when it shows.
     */
    public static SplashActivity runSplash(boolean allow) throws InterruptedException {
        // the simulated device's storage: 1 GiB free under the app's external files folder
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 18, 1 << 18, 1 << 18);
        // Mirrors a launcher start: the MAIN action with the LAUNCHER category, aimed explicitly
        // at SplashActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // setup runs create, start and resume, so any permission request made in them is already
        // recorded.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // No request means the splash asked for nothing. Otherwise the permission screen's intent
        // is consumed first, so it is not taken for the splash's next screen. Every permission
        // gets the same answer, and on allow the application is granted them as well, so later
        // permission checks agree with the result delivered.
        if (request != null) {
            shadow.getNextStartedActivity(); // the system's permission screen
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Up to 3000 rounds, each advancing the looper by 100 ms. The loop stops once an activity
        // start is queued (peeked, so startMain can still read it) or the splash finishes. The
        // guide's start button is tapped whenever it is shown; otherwise the loop sleeps 20 ms of
        // real time so background work can progress.
        for (int i = 0; i < 3000 && shadow.peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View start = activity.findViewById(com.kk.poem.R.id.view_guide_start);
            if (start != null && start.isShown()) {
                start.performClick();
            } else {
                Thread.sleep(20);
            }
        }
        return activity;
    }

    /** MainActivity built from the intent the splash started it with, or null if it started none. */
    public static ActivityController<MainActivity> startMain(SplashActivity splash) throws InterruptedException {
        // Consumes the queued intent; one with no component, or aimed at another class, gives
        // null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Two seconds of looper time let posted start-up work run before waiting on the data
        // loader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JobTestSupport.awaitDataLoader(); // the poem page's poems
        return main;
    }

    /**
     * Prints one line per visible view, indented two spaces per level. Each line has the view's
     * simple class name, its resource entry name (or its hex id when the id has no resource name)
     * and any non-empty TextView text. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("[AppLaunch] ");
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
