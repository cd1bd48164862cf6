/*
 * Checks that LocalStore, created for a user id, saves each kind of protobuf sync bundle and that
 * a new LocalStore for the same user loads them back equal. The account, folder bundle, item
 * bundle, pending operations and versions each have one entry. They are saved through one store
 * and loaded through another, and a store for another user finds no folder bundle.
 */
package com.lorvalin.sync.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Test
    public void bundlesSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        BundleProtos.SyncAccount.Builder account = BundleProtos.SyncAccount.newBuilder()
                .setUserId("7").setLastSyncTime(123L);
        BundleProtos.SyncFolderBundle.Builder folders = BundleProtos.SyncFolderBundle.newBuilder()
                .addEntries(BundleProtos.SyncFolderBundleEntry.newBuilder().setId("default").setParentId("fav"));
        BundleProtos.SyncItemBundle.Builder items = BundleProtos.SyncItemBundle.newBuilder()
                .setId("default").setParentId("fav")
                .addEntries(BundleProtos.SyncItemBundleEntry.newBuilder().setId("12").setData("1700000000000"));
        SyncProtos.SyncItemOpBundle.Builder ops = SyncProtos.SyncItemOpBundle.newBuilder()
                .addOps(SyncProtos.SyncItem.newBuilder().setMetadata("fav").setParentId("default").setId("12").setOp(1));
        SyncProtos.SyncVerBundle.Builder versions = SyncProtos.SyncVerBundle.newBuilder()
                .addItems(SyncProtos.SyncItemEntry.newBuilder().setId("fav").setParentId("default").setMaxVer(4));

        // Saves take builders and loads return builders, so both sides are built before comparing,
        // and protobuf messages compare field by field.
        LocalStore store = new LocalStore(context, "7");
        store.saveAccount(account);
        store.saveFolderBundle(folders);
        store.saveItemBundle(items);
        store.saveItemOpBundle(ops);
        store.saveVerBundle(versions);

        LocalStore restarted = new LocalStore(context, "7");
        assertEquals(account.build(), restarted.loadAccount().build());
        assertEquals(folders.build(), restarted.loadFolderBundle().build());
        // The item bundle is loaded by the parent id and the id it was saved with, fav and
        // default, in that order.
        assertEquals(items.build(), restarted.loadItemBundle("fav", "default").build());
        assertEquals(ops.build(), restarted.loadItemOpBundle().build());
        assertEquals(versions.build(), restarted.loadVerBundle().build());
        // User 8 sees none of user 7's data: its folder bundle loads as null.
        assertNull(new LocalStore(context, "8").loadFolderBundle());
    }
}
