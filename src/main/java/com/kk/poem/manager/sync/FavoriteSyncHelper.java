/*
 * Holds the single bridge between the app and SyncManager. The constructor registers this object
 * as the decoder, so SyncManager rebuilds stored data through createItem and createFolder.
 * connectSync chooses the account from UserManager, and on login either carries the local
 * favourites over or wipes them. It then registers the favourites folder and may start a sync.
 * syncData logs where a sync came from before posting it.
 */
package com.kk.poem.manager.sync;

import android.content.Context;

import com.kk.poem.account.UserManager;
import com.kk.poem.log.ErrorLogger;
import com.lorvalin.favorite.SyncManager;
import com.lorvalin.sync.model.BundleProtos;
import com.lorvalin.sync.model.LocalStore;
import com.lorvalin.sync.model.SyncEntityFactory;
import com.lorvalin.sync.model.SyncFolderBase;
import com.lorvalin.sync.model.SyncItemBase;

import java.util.List;

/**
 * Connects SyncManager to the account in use (the logged-in user, else the local account), makes
 * its favourites folder and entries, and starts syncs.
 */
public class FavoriteSyncHelper implements SyncEntityFactory {

    private static final String APP_ID = "poem";
    private static final String APP_KEY = "YOUR_SYNC_APP_KEY";

    private static FavoriteSyncHelper instance;

    private final Context context;

    private FavoriteSyncHelper(Context context) {
        // The application context is kept because the singleton outlives any screen, and the
        // decoder is registered only once, here.
        this.context = context.getApplicationContext();
        SyncManager.getInstance(this.context).setDataDecoder(this);
    }

    public static synchronized FavoriteSyncHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteSyncHelper(context);
        }
        return instance;
    }

    /** True while the local account is in use and holds favourites that a login could keep. */
    public boolean hasLocalFavorites() {
        // This always reads the local account's store, so the count reflects local data even while
        // a user is connected; the isLocalUser check is what makes the answer false in that case.
        BundleProtos.SyncItemBundle.Builder local = new LocalStore(context, SyncManager.LOCAL_USER_ID)
                .loadItemBundle(SyncUtils.TEMPLATE.getType(), SyncUtils.TEMPLATE.getId());
        return SyncManager.getInstance(context).isLocalUser() && local != null && local.getEntriesCount() > 0;
    }

    /**
     * Connects the logged-in user, or the local account when nobody is logged in. Connecting a
     * user takes the local favourites over when keepLocalData is true, and drops them otherwise;
     * syncNow then starts a sync.
     */
    public void connectSync(boolean keepLocalData, boolean syncNow) {
        SyncManager manager = SyncManager.getInstance(context);
        UserManager users = UserManager.getInstance(context);
        boolean loggedIn = users.isLoggedIn();
        String userId = loggedIn ? users.getUserInfo().getUserId() : SyncManager.LOCAL_USER_ID;
        // Order matters: the local store is disconnected and its files cleared before connect, so
        // dropped favourites cannot be carried into the user's account.
        if (loggedIn && !keepLocalData) {
            manager.disconnect(false);
            new LocalStore(context, SyncManager.LOCAL_USER_ID).clearFiles();
        }
        manager.connect(userId, APP_ID, APP_KEY, keepLocalData);
        // The folder is registered after every connect, under sync id 0, the same id the sync
        // below uses.
        manager.addFolder(0, SyncUtils.TEMPLATE);
        if (syncNow) {
            syncData(0, SyncUtils.TYPES, "connect");
        }
    }

    /** Starts a sync of the given folder types; from names what started it, for the statistics. */
    public int syncData(int syncId, List<String> types, String from) {
        ErrorLogger.logEvent(context, "sync_data", "from", from);
        // Returns whatever postSync returns.
        return SyncManager.getInstance(context).postSync(syncId, types);
    }

    @Override
    public SyncItemBase createItem(String metadata, String id, String extraInfo) {
        // Every item is rebuilt as a SyncUtils.Folder from its type, id and extra string.
        return new SyncUtils.Folder(metadata, id, extraInfo);
    }

    @Override
    public SyncFolderBase createFolder(String metadata, String id, String parentId, String extraInfo) {
        // Expects id to be a poem id and extraInfo a time in milliseconds, both as decimal strings
        // the way FavoriteEntry writes them; anything else throws NumberFormatException.
        return new FavoriteEntry(Integer.parseInt(id), parentId, Long.parseLong(extraInfo));
    }
}
