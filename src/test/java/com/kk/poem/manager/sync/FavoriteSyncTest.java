/*
 * Tests favourite syncing against one StubServer shared by the whole class. Before each test, the
 * sync manager, favourite helper and user singletons are cleared by reflection and rebuilt. One
 * SyncCallback then records every answer in answers under its request id. Each helper sends a
 * request with a fresh SyncIdGenerator id and blocks in await until that id's answer arrives.
 * Logging in stores a session cookie and a user, then connects sync, keeping or dropping local
 * favourites. A second device is simulated by disconnecting and copying stored bundles between two
 * names.
 */
package com.kk.poem.manager.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.kk.poem.account.SessionStore;
import com.kk.poem.account.UserManager;
import com.kk.poem.stub.server.StubServer;
import com.lorvalin.favorite.SyncCallback;
import com.lorvalin.favorite.SyncIdGenerator;
import com.lorvalin.favorite.SyncManager;
import com.lorvalin.sync.model.LocalStore;
import com.lorvalin.sync.model.SyncFolderBase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Favourites: kept offline, synced with the server stand-in, merged across devices and users. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by request id. Values are the error code for add, remove and sync, the status for
     * status queries, and a sorted id string for list queries. Written by callbacks while await
     * idles the main looper on the test thread.
     */
    private final Map<Integer, Object> answers = new HashMap<>();
    private SyncManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("poem.server", "http://127.0.0.1:" + StubServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
        System.clearProperty("poem.server");
    }

    /** The managers are process singletons: each test starts them on its own application. */
    @Before
    public void freshManagers() throws Exception {
        // The old manager is disconnected while getInstance still returns it, before its reference
        // is dropped.
        SyncManager.getInstance(context).disconnect(false);
        for (Class<?> c : new Class<?>[] {SyncManager.class, FavoriteSyncHelper.class, UserManager.class}) {
            // Each class keeps its singleton in a static field named instance; nulling it here is
            // what lets the getInstance calls below build fresh ones on this application.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        FavoriteSyncHelper.getInstance(context);
        manager = SyncManager.getInstance(context);
        manager.addListener(new SyncCallback() {
            @Override
            public void onItemAdded(int id, int error) {
                answers.put(id, error);
            }

            @Override
            public void onItemRemoved(int id, int error) {
                answers.put(id, error);
            }

            @Override
            public void onItemStatusLoaded(int id, int error, int status) {
                answers.put(id, status);
            }

            @Override
            public void onItemListLoaded(int id, int error, HashMap<String, List<SyncFolderBase>> items) {
                // A TreeSet gives a sorted, duplicate-free string such as "[2]" or "[]". If the
                // template's folder key is missing, the loop throws a NullPointerException.
                TreeSet<Integer> ids = new TreeSet<>();
                for (SyncFolderBase item : items.get(SyncUtils.TEMPLATE.getId())) {
                    ids.add(((FavoriteEntry) item).poemId);
                }
                answers.put(id, ids.toString());
            }

            @Override
            public void onSyncFinished(int id, int error) {
                answers.put(id, error);
            }
        });
    }

    private Object await(int id) throws InterruptedException {
        // Idles the main looper every 5 ms until this id's answer arrives or a minute passes. The
        // answer is removed as it is returned; on a timeout the result is null, which fails the
        // caller's assertion.
        for (long end = System.currentTimeMillis() + 60000; !answers.containsKey(id) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answers.remove(id);
    }

    private void login(String userId, boolean keepLocal) {
        // The cookie and user are stored before connectSync, so the connection is made for the new
        // account; keepLocal decides whether favourites made before login stay.
        SessionStore.saveCookie(context, "UDBSESSIONID=" + userId);
        UserManager.getInstance(context).saveUser(userId, "u", "", "", 1, 0, 0, 0, 0, 0L);
        FavoriteSyncHelper.getInstance(context).connectSync(keepLocal, false);
    }

    private Object add(int poemId) throws InterruptedException {
        return await(manager.addItem(SyncIdGenerator.next(), FavoriteEntry.create(poemId)));
    }

    private Object remove(int poemId) throws InterruptedException {
        return await(manager.removeItem(SyncIdGenerator.next(), FavoriteEntry.create(poemId)));
    }

    private Object status(int poemId) throws InterruptedException {
        return await(manager.getItemStatus(SyncIdGenerator.next(), FavoriteEntry.create(poemId)));
    }

    private String list() throws InterruptedException {
        return (String) await(manager.getItemList(SyncIdGenerator.next(), SyncUtils.TEMPLATE));
    }

    private Object sync() throws InterruptedException {
        return await(FavoriteSyncHelper.getInstance(context).syncData(SyncIdGenerator.next(), SyncUtils.TYPES, "test"));
    }

    @Test
    public void offlineChangesSyncAndMergeWhatAnotherDeviceChanged() throws Exception {
        // The nanoTime suffix gives each run a new account, because the server keeps its data for
        // the whole class.
        String user = "u" + System.nanoTime();
        login(user, false);
        assertEquals(0, add(1));
        assertEquals(0, add(2));
        assertEquals(0, remove(1));
        assertEquals("[2]", list());
        assertEquals(1, status(2));        // changed since the last sync
        // A removed item reports status 0.
        assertEquals(0, status(1));

        assertEquals(0, sync());
        assertEquals(2, status(2));        // synced

        // the same account on another device: it gets 2, then adds 3 and removes 2
        manager.disconnect(false);
        // The first device's files are kept under the name deviceA, and the user's own files then
        // serve as the second device. Copying them back later restores the first device, which
        // still lists [2] until it syncs.
        LocalStore.copyBundles(context, user, "deviceA", true);
        login(user, true);
        assertEquals(0, sync());
        assertEquals("[2]", list());
        // Only the following sync result is asserted for these two changes.
        add(3);
        remove(2);
        assertEquals(0, sync());

        // back on the first device: the other device's changes come in
        manager.disconnect(false);
        LocalStore.copyBundles(context, "deviceA", user, true);
        login(user, true);
        assertEquals("[2]", list());
        assertEquals(0, sync());
        assertEquals("[3]", list());
        // the item list's version is the server's last one (ops: add 2, add 3, delete 2)
        assertEquals(3, new LocalStore(context, user).loadVerBundle().getItems(0).getMaxVer());

        // a removal after the merge reaches the server, as the version shows it was synced
        remove(3);
        assertEquals(0, sync());
        manager.disconnect(false);
        // With the local files cleared, the next sync rebuilds the list from the server alone, so
        // an empty list shows that the removal of 3 was uploaded.
        new LocalStore(context, user).clearFiles();
        login(user, true);
        assertEquals(0, sync());
        assertEquals("[]", list());
    }

    @Test
    public void loginKeepsOrDropsTheLocalFavourites() throws Exception {
        // While logged out, favourites are kept locally. Logging into a new account with keepLocal
        // true carries 7 over; with false, 8 is dropped.
        UserManager.getInstance(context).logout();
        FavoriteSyncHelper.getInstance(context).connectSync(false, false);
        add(7);
        assertEquals(true, FavoriteSyncHelper.getInstance(context).hasLocalFavorites());
        login("k" + System.nanoTime(), true);
        assertEquals("[7]", list());

        UserManager.getInstance(context).logout();
        FavoriteSyncHelper.getInstance(context).connectSync(false, false);
        add(8);
        login("d" + System.nanoTime(), false);
        assertEquals("[]", list());
    }
}
