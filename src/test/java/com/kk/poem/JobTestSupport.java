/*
 * Support for the Robolectric job tests: it points the app at StubServer through the poem.server
 * system property, resets the app's process-wide state between tests by reflection, installs the
 * poem databases, and drives the main looper until asynchronous work finishes. A test calls
 * startServer then freshApp before it and stopServer after, which App does as a JUnit rule;
 * idleUntil is how every test waits, and login signs in through the real login screen.
 */
package com.kk.poem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.db.dict.DictDatabaseHelper;
import com.kk.poem.stub.server.StubServer;
import com.lorvalin.favorite.SyncManager;
import com.tencent.tauth.Tencent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: the server stand-in behind the poem.server setting, a fresh app state
 * for each test (the app's singletons outlive a Robolectric application), the poem databases as the
 * splash installs them, and a user signed in through the login screen's QQ button.
 */
public final class JobTestSupport {

    /** The app's process singletons, dropped before each test. */
    private static final String[] SINGLETONS = {
            "com.lorvalin.sync.net.SyncNetwork", "com.lorvalin.favorite.SyncManager",
            "com.kk.poem.util.SettingsNotifier", "com.kk.poem.util.ChineseConverter",
            "com.kk.poem.praise.ReadListPresenter", "com.kk.poem.account.UserManager",
            "com.kk.poem.account.ReadingPositionStore", "com.kk.poem.account.ConditionRecorder",
            "com.kk.poem.media.PoemPlayController", "com.kk.poem.image.ImageLoader",
            "com.kk.poem.manager.sync.FavoriteSyncHelper", "com.kk.poem.data.DataLoader",
            "com.kk.poem.data.ZhujieLoader", "com.kk.poem.data.PoemRequestManager",
            "com.kk.poem.data.YiwenLoader", "com.kk.poem.data.db.LiteDatabaseHelper",
            "com.kk.poem.data.ShangxiLoader", "com.kk.poem.db.ActionRecorder",
            "com.kk.poem.db.dict.DictDatabaseHelper",
    };

    private JobTestSupport() {
    }

    /** A test's app: the server stand-in started and a fresh app before it, the server stopped after. */
    public static final class App extends ExternalResource {
        @Override
        protected void before() throws Throwable {
            // The server starts first, so poem.server is already set when freshApp creates the
            // singletons anew.
            startServer();
            freshApp();
        }

        @Override
        protected void after() {
            try {
                stopServer();
            } catch (Exception e) {
                // after cannot throw checked exceptions, so a failure to stop is rethrown
                // unchecked and still fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the server stand-in on a free port and points the app at it. */
    public static void startServer() throws Exception {
        // start(0) returns the port actually bound, which becomes the base URL the app reads from
        // poem.server.
        System.setProperty("poem.server", "http://127.0.0.1:" + StubServer.start(0));
    }

    /**
     * Lets the app's background tasks end (they outlive the test's application), stops the server
     * stand-in and drops what the test's app kept in static fields.
     */
    public static void stopServer() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms, up to 3000 times (about 30 s), for the AsyncTask pool to go idle;
        // after that it carries on regardless, so a stuck task cannot hang teardown.
        for (int i = 0; i < 3000 && tasks.getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
        StubServer.stop();
        System.clearProperty("poem.server");
        dropStatics();
    }

    /** A fresh app: no singleton or Poem.db of an earlier test, the poem databases installed. */
    public static void freshApp() throws Exception {
        // PoemProvider keeps Poem.db's helper in a static field: a new one on a new file
        Field poemDb = Class.forName("com.kk.poem.provider.PoemProvider").getDeclaredField("databaseHelper");
        poemDb.setAccessible(true);
        // The old helper is closed before its file is deleted, so no open connection is left on
        // the removed database.
        if (poemDb.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) poemDb.get(null)).close();
        }
        context().deleteDatabase("Poem.db");
        Constructor<?> helper = Class.forName("com.kk.poem.provider.DatabaseHelper")
                .getDeclaredConstructor(Context.class, String.class, int.class);
        helper.setAccessible(true);
        // A new helper on the new empty file, built through the private constructor and stored
        // back into the static field.
        poemDb.set(null, helper.newInstance(context(), "Poem.db", 8));
        dropStatics();
        // Recreates the default request queue before the sync helper connects, so code that needs
        // the queue finds one.
        com.kk.poem.image.RequestQueues.getDefaultQueue(context());
        com.kk.poem.manager.sync.FavoriteSyncHelper.getInstance(context()).connectSync(true, false);
        LiteDatabaseHelper lite = LiteDatabaseHelper.getInstance();
        DictDatabaseHelper.getInstance();
        // Copies the bundled databases from assets over whatever the helper's directory holds,
        // replacing an earlier test's copies; the path is a plain concatenation, so getDbDir must
        // end in a separator.
        for (String name : new String[]{"poem_lite.db", "poem_zidian.db"}) {
            try (InputStream in = context().getAssets().open(name);
                 OutputStream out = new FileOutputStream(lite.getDbDir() + name)) {
                in.transferTo(out);
            }
        }
    }

    private static void dropStatics() throws Exception {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType().getName().equals(name)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        for (String field : new String[]{"com.kk.poem.image.RequestQueues.defaultQueue",
                "com.kk.poem.download.AudioDownloadSettings.queue",
                "com.kk.poem.download.FontDownloadChecker.queue"}) {
            int dot = field.lastIndexOf('.');
            // Each entry is a class name plus a field name, split at the last dot:
            // com.kk.poem.image.RequestQueues.defaultQueue gives class
            // com.kk.poem.image.RequestQueues and field defaultQueue.
            Field f = Class.forName(field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
            f.setAccessible(true);
            if (f.get(null) instanceof RequestQueue) { // no answer to this test reaches the next one
                ((RequestQueue) f.get(null)).cancelAll(request -> true);
            }
            f.set(null, null);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (and lets worker threads and the network answer) until done, or about a
     * minute on a busy machine.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each of up to 3000 rounds advances the main looper's clock by 50 ms and runs what fell
        // due, checks done, then sleeps 20 ms of real time for worker threads and the network; the
        // sleeps alone add up to 60 s. It returns false rather than failing, so callers wrap it in
        // assertTrue.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper until the poem database's loader has answered all that was asked of it before. */
    public static void awaitDataLoader() throws InterruptedException {
        // A one-element array because the lambda may only capture effectively final locals yet
        // must flip the flag.
        boolean[] answered = new boolean[1];
        // A no-op task whose answer is awaited; it stands for the loader's earlier work only if
        // the loader answers in the order it was asked.
        DataLoader.getInstance().submit(0, () -> null, (code, result) -> answered[0] = true);
        assertTrue("data loader", idleUntil(() -> answered[0]));
    }

    /** Signs in as the QQ user {@code openId} through the login screen, as a user would. */
    public static void login(String openId) throws Exception {
        // The QQ SDK class is given the identity the login button will receive, with a token
        // derived from the id.
        Tencent.setIdentity(openId, "token-" + openId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qq_login_btn).performClick();
        assertTrue("signed in", idleUntil(() -> UserManager.getInstance(context()).isLoggedIn()));
        // Cleared once signed in, so a later login in the same test does not reuse it.
        Tencent.setIdentity(null, null);
    }
}
