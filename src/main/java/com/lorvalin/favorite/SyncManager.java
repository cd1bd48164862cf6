/*
 * Keeps one user's folders and items in memory and in a per-user LocalStore, records each local
 * change as a pending add or delete op, and reconciles both with a server through a staged sync.
 * Public methods run on the caller's thread and check state. They then either post a Message to
 * the background work handler or, while a sync is running, park it in pendingMessages until
 * finishSync flushes the queue. Work-thread methods change the builders, save them and report back
 * through callbackHandler, which passes results to every SyncListener on the looper of the thread
 * that built the manager. A sync asks for folder lists per type, then item lists per folder, then
 * posts batches of local ops; each network response comes back as a MSG_SETUP message, and
 * finishSync either persists the merged state or reloads it from storage. connect must come first:
 * it opens the store, loads the data bundle and may merge in the data of the previous user.
 */
package com.lorvalin.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorvalin.sync.model.BundleProtos.SyncAccount;
import com.lorvalin.sync.model.BundleProtos.SyncFolderBundle;
import com.lorvalin.sync.model.BundleProtos.SyncFolderBundleEntry;
import com.lorvalin.sync.model.BundleProtos.SyncFolderBundleEntryOrBuilder;
import com.lorvalin.sync.model.BundleProtos.SyncItemBundle;
import com.lorvalin.sync.model.BundleProtos.SyncItemBundleEntry;
import com.lorvalin.sync.model.BundleProtos.SyncItemBundleEntryOrBuilder;
import com.lorvalin.sync.model.LocalStore;
import com.lorvalin.sync.model.SyncEntityFactory;
import com.lorvalin.sync.model.SyncFolderBase;
import com.lorvalin.sync.model.SyncItemBase;
import com.lorvalin.sync.model.SyncProtos.SyncFolderEntry;
import com.lorvalin.sync.model.SyncProtos.SyncFolderOp;
import com.lorvalin.sync.model.SyncProtos.SyncFolderOpBundle;
import com.lorvalin.sync.model.SyncProtos.SyncItem;
import com.lorvalin.sync.model.SyncProtos.SyncItemEntry;
import com.lorvalin.sync.model.SyncProtos.SyncItemOpBundle;
import com.lorvalin.sync.model.SyncProtos.SyncVerBundle;
import com.lorvalin.sync.net.SyncApiConfig;
import com.lorvalin.sync.net.SyncNetwork;
import com.lorvalin.sync.net.SyncRequestBuilder;
import com.lorvalin.sync.net.SyncResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * sync manager of folders and items
 * 
 */
public class SyncManager implements SyncNetwork.Callback {

    /**
     * Gates the verbose Log.d output throughout the class; the flag changes only through
     * setDebugSwitch.
     */
    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * The first call builds the instance and later calls return it and ignore their context, so
     * the thread of that first call owns the callback looper from then on.
     */
    public static SyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SyncManager.class) {
                if (instance == null) {
                    instance = new SyncManager(context);
                }
            }
        }
        return instance;
    }

    // ***************************** singleton *************************/
    private static boolean debugEnabled = false;
    private static SyncManager instance = null;

    /**
     * Keeps the application context because the singleton outlives any caller. storage stays null
     * until connect builds a LocalStore for a user, which is why the public methods check
     * connected before queuing work that touches storage. initHandlers runs last and binds
     * callbackHandler to the looper of the thread running this constructor.
     */
    private SyncManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences(SYNC_CONFIG_PREFS, Context.MODE_PRIVATE);
        SyncRequestBuilder.init(appContext);
        storage = null;

        connected = false;
        userId = null;
        accountStatus = null;

        folderList = SyncFolderBundle.newBuilder();
        metadataMap = new HashMap<String, HashMap<String, SyncItemBundle.Builder>>();
        folderOpStore = SyncFolderOpBundle.newBuilder();
        itemOpStore = SyncItemOpBundle.newBuilder();
        versionStore = SyncVerBundle.newBuilder();

        syncId = 0;
        dataBundleLoadId = 0;
        cancelled = new AtomicBoolean(false);
        // syncState starts idle; isSyncing compares it with SETUP_NONE, so any SETUP_* value above
        // zero makes the public calls park their messages.
        syncState = new AtomicInteger(SETUP_NONE);

        folderNamesToSync = new ArrayList<String>();
        folderNamesPending = new ArrayList<String>();
        folderItemsPending = new ArrayList<SyncFolderBundleEntry>();
        postDataParams = new ArrayList<Map<String, String>>();

        folderDirty = false;
        itemDirty = false;
        metadataDirty = false;
        changedItemLists = new ArrayList<SyncItemBundle.Builder>();
        removedFolders = new ArrayList<SyncFolderBundleEntry>();
        pendingFolderMetadata = new ArrayList<SyncFolderEntry.Builder>();
        pendingItemMetadata = new ArrayList<SyncItemEntry.Builder>();
        pendingMessages = new ArrayList<Message>();
        listeners = new ArrayList<SyncListener>();

        initHandlers();
    }

    /**
     * Used as the user id when connect receives an empty one; disconnect copies an online
     * account's data into this id, and a later online account can merge it in.
     */
    public static final String LOCAL_USER_ID = "_local";
    private static final String SYNC_CONFIG_PREFS = "_kksync_config";
    private static final String KEY_LAST_USER_ID = "last_user_id";
    private static final String KEY_LAST_ONLINE_USER_ID = "last_online_user_id";

    /**
     * True only when an online user has been recorded and it differs from userId. For example, a
     * recorded "a" and a call with "b" gives true, a call with "a" gives false, and nothing
     * recorded gives false.
     */
    public boolean isOtherOnlineUser(String userId) {
        String lastOnlineUserId = getLastOnlineUserId();
        return !TextUtils.equals(lastOnlineUserId, userId) && !TextUtils.isEmpty(lastOnlineUserId);
    }

    public boolean connect(String userId, String appId, String appKey) {
        return connect(userId, appId, appKey, false);
    }

    /**
     * Connects the account. The data of the last user is merged into this
     * account when the last user differs, unless another online account was
     * used before; forceConvertDataToMe merges it anyway.
     */
    public boolean connect(String userId, String appId, String appKey, boolean forceConvertDataToMe) {
        // Missing credentials fail before any state changes, so a rejected call leaves the current
        // connection untouched.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Log.e("kksync", "connect failed: appId or appKey is null !");
            return false;
        }

        // The comparison uses the raw argument, before an empty id becomes LOCAL_USER_ID;
        // reconnecting as the current user returns false and keeps the loaded data.
        if (TextUtils.equals(userId, this.userId)) {
            Log.e("kksync", "is already connect !");
            return false;
        }

        // Switching users goes through a full disconnect, which for an online user queues a copy
        // of its data to the local account before the in-memory state is released.
        if (connected) {
            disconnect(true);
        }

        this.userId = TextUtils.isEmpty(userId) ? LOCAL_USER_ID : userId;
        this.appId = appId;
        this.appKey = appKey;
        String oldUserId = null;
        String lastUserId = getLastUserId();
        boolean otherUser = isOtherOnlineUser(this.userId);
        // Picks the user whose data loadData merges in. Example: last user "_local", new user "u1"
        // and no online user recorded gives oldUserId "_local", so local data moves into u1; last
        // online user "u0" and new user "u1" gives null unless forceConvertDataToMe is set, so
        // u0's data is not merged.
        if (!TextUtils.equals(lastUserId, this.userId) && (!otherUser || forceConvertDataToMe)) {
            oldUserId = lastUserId;
        }
        // Both ids are written before loading, so the next connect compares against this user even
        // if the load has not run yet.
        saveLastUserId(this.userId);
        if (!isLocalUser()) {
            saveLastOnlineUserId(this.userId);
        }

        // Each user gets its own LocalStore, and every load and save below goes to this user's
        // files until disconnect.
        storage = new LocalStore(appContext, this.userId);
        // disconnect removes this callback again, so onResponse and onError are reached only while
        // connected.
        SyncNetwork.getInstance(appContext).addCallback(this);
        this.accountStatus = storage.loadAccount();
        // A user with no stored account gets a fresh one with last sync time 0, saved at once so
        // later connects find it.
        if (this.accountStatus == null) {
            this.accountStatus = createAccount(this.userId);
            storage.saveAccount(accountStatus);
        }
        if (isDebug()) {
            Log.d("kksync", "user: " + this.accountStatus.getUserId() + " connect ... hello ... ");
            logSyncState();
            if (0 != accountStatus.getLastSyncTime()) {
                Log.d("kksync", "last sync: " + formatTime(accountStatus.getLastSyncTime()));
            } else {
                Log.d("kksync", "not sync yet");
            }
        }

        // Set before loadDataBundle, which returns early when not connected.
        this.connected = true;

        // The load runs later on the work thread and ends with CB_DATA_LOADED; the load id it
        // returns is not passed back from connect.
        loadDataBundle(oldUserId);

        return true;
    }

    public void disconnect() {
        disconnect(true);
    }

    /**
     * when you disconnect an online account, its data is copied to the local
     * account.
     * 
     * @param changeUser
     *            copy the current online user data to the local account
     */
    public void disconnect(boolean changeUser) {
        // Repeated calls do nothing because the first one clears connected.
        if (!connected) {
            return;
        }
        if (isDebug()) {
            Log.d("kksync", "user: " + this.accountStatus.getUserId() + " disconnect ... bye ... ");
        }

        // Cleared first so public calls made from now on fail with KK_SYNC_ERROR_NOT_INIT.
        connected = false;
        if (changeUser && !isLocalUser()) {
            // * save current user data to local
            Message msg = this.workHandler.obtainMessage(MSG_COPY_TO_LOCAL, this.userId);
            this.workHandler.sendMessage(msg);
        }
        userId = null;
        // accountStatus is nulled here, so getLastSyncTime needs a connection.
        accountStatus.clear();
        accountStatus = null;
        SyncNetwork.getInstance(appContext).removeCallback(this);

        // Drops queued work and callbacks, including a load that has not run yet, and empties
        // every builder so the next connect starts from stored data only.
        releaseData();
    }

    private void releaseData() {
        resetState();

        folderList.clear();
        this.clearFolders();
        folderOpStore.clear();
        itemOpStore.clear();
        versionStore.clear();
    }

    /**
     * Copy-on-write: the callback loops iterate over the list object they read, so swapping in a
     * new list keeps an add from changing a loop in progress. Duplicates and null are ignored.
     */
    public void addListener(SyncListener listener) {
        if (null != listener) {
            if (!listeners.contains(listener)) {
                ArrayList<SyncListener> copy = new ArrayList<SyncListener>(listeners);
                copy.add(listener);
                listeners = copy;
            }
        }
    }

    /**
     * Also copy-on-write; removing an absent listener still replaces the list with an equal copy.
     */
    public void removeListener(SyncListener listener) {
        if (null != listener) {
            ArrayList<SyncListener> copy = new ArrayList<SyncListener>(listeners);
            copy.remove(listener);
            listeners = copy;
        }
    }

    /**
     * getFolderList and getItemList refuse to queue anything until a decoder is set, because the
     * work thread turns stored entries into caller objects through it.
     */
    public void setDataDecoder(SyncEntityFactory dataDecoder) {
        this.dataDecoder = dataDecoder;
    }

    public int postSync(int syncId, String folderType) {
        ArrayList<String> tmp = new ArrayList<String>();
        tmp.add(folderType);
        return postSync(syncId, tmp);
    }

    /**
     * Returns the sync id on success or a negative KK_SYNC_ERROR_* code, checked in this order:
     * not connected, local user, sync already running, null or empty types, a blank type. Only
     * online accounts can sync.
     */
    public int postSync(int syncId, List<String> types) {
        if (!connected) {
            Log.e("kksync", "postSync: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (this.isLocalUser()) {
            Log.e("kksync", "postSync: you need provider a online account to use sync !");
            return KK_SYNC_ERROR_UNREGISTER;
        }
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... please wait or you may cancel it. ");
            return KK_SYNC_ERROR_BUSY;
        }
        if (null == types || types.isEmpty()) {
            Log.e("kksync", "sync metadata is null !");
            return KK_SYNC_ERROR_DATA;
        }
        for (String t : types) {
            if (TextUtils.isEmpty(t)) {
                Log.e("kksync", "sync metadata is null !");
                return KK_SYNC_ERROR_DATA;
            }
        }

        // The state is raised before the first request so that calls arriving from now on are
        // parked in pendingMessages instead of changing data during the merge.
        syncState.set(SETUP_FOLDER_LIST);
        cancelled.set(false);
        // A non-positive id asks for a generated one; the chosen id is returned here and reported
        // again in onSyncFinished.
        if (syncId <= 0) {
            syncId = SyncIdGenerator.next();
        }
        this.syncId = syncId;
        // reset state
        clearPending();

        // folderNamesToSync keeps the full list for choosing folders in the item stage, while
        // folderNamesPending is consumed one type per request; updateNextFolder sends the first
        // folder-list request from this thread.
        this.folderNamesToSync.addAll(types);
        this.folderNamesPending.addAll(types);
        updateNextFolder();

        return syncId;
    }

    /**
     * Only raises the flag; the running sync stops at its next check in handleSetup,
     * postLocalChanges, onGetListResponse, onSyncResponse or onError, which end it with
     * KK_SYNC_ERROR_CANCELLED. Returns false when the flag was already set. The argument is only
     * logged.
     */
    public boolean cancelSync(int nextSyncId) {
        if (!connected) {
            Log.e("kksync", "postCancelSync: you must set a account before use !");
            return false;
        }
        if (!this.isSyncing()) {
            Log.e("kksync", "not  is not doing !");
            return false;
        }
        boolean flag = cancelled.compareAndSet(false, true);
        if (flag) {
            Log.i("kksync", "send cancel sync request: " + nextSyncId);
        }
        return flag;
    }

    /**
     * Returns 0 when not connected, KK_SYNC_ERROR_BUSY while an earlier load has not been
     * reported, otherwise the new load id that onDataBundleLoaded will receive.
     */
    private int loadDataBundle(String otherUserId) {
        if (!connected) {
            Log.e("kksync", "postLoadDataBundle: you must set a account before use !");
            return 0;
        }
        if (this.isDataLoading()) {
            Log.w("kksync", "data bundle is loading ... please wait ... ");
            return KK_SYNC_ERROR_BUSY;
        }
        this.dataBundleLoadId = SyncIdGenerator.next();

        Message msg = this.workHandler.obtainMessage(MSG_LOAD_DATA_BUNDLE, otherUserId);
        // A load during a sync would replace the builders the merge is working on, so it waits in
        // pendingMessages like any other request.
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return this.dataBundleLoadId;
    }

    public int addFolder(int syncId, SyncItemBase folder) {
        return this.postFolder(syncId, folder, false);
    }

    public int updateFolder(int syncId, SyncItemBase folder) {
        return this.postFolder(syncId, folder, true);
    }

    /**
     * The folder's type, id and group become the entry's parent id, id and data. arg2 carries the
     * update flag as 1 or 0, and the caller's syncId is echoed back rather than generated, so it
     * is what onFolderAdded reports.
     */
    private int postFolder(int syncId, SyncItemBase folder, boolean isUpdateFolder) {
        if (!connected) {
            Log.e("kksync", "addFolder: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        int trueOrFalse = isUpdateFolder ? 1 : 0;
        SyncFolderBundleEntry.Builder folderInfo = SyncFolderBundleEntry.newBuilder().setParentId(folder.getType())
                .setId(folder.getId()).setData(folder.getGroup());
        Message msg = this.workHandler
                .obtainMessage(MSG_ADD_FOLDER, syncId, trueOrFalse, folderInfo);
        // This check-then-queue step repeats in every request method: while syncing, the message
        // waits until finishSync posts CB_FLUSH_QUEUE, which resends parked messages in arrival
        // order.
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int addItem(int syncId, SyncFolderBase item) {
        return this.postItem(syncId, item, null);
    }

    public int addItem(int syncId, SyncFolderBase item, String originItemId) {
        return this.postItem(syncId, item, originItemId);
    }

    /**
     * The item's type and parent id pick the folder bundle; originItemId, when not empty, names an
     * entry that the new item replaces.
     */
    private int postItem(int syncId, SyncFolderBase item, String originItemId) {
        if (!connected) {
            Log.e("kksync", "addItem: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        ItemRequest req = new ItemRequest();
        req.folderType = item.getType();
        req.folderId = item.getParentId();
        req.originItemId = originItemId;
        req.item = SyncItemBundleEntry.newBuilder().setId(item.getId()).setData(item.getGroup());
        Message msg = this.workHandler.obtainMessage(MSG_ADD_ITEM, syncId, 0, req);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    /**
     * The map object itself is handed over and iterated later on the work thread.
     */
    public int importData(int syncId, Map<SyncItemBase, List<SyncFolderBase>> data) {
        if (!connected) {
            Log.e("kksync", "postImportData: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        Message msg = this.workHandler.obtainMessage(MSG_IMPORT_DATA, syncId, 0, data);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int removeFolder(int syncId, SyncItemBase folder) {
        ArrayList<SyncItemBase> list = new ArrayList<SyncItemBase>();
        list.add(folder);
        return this.removeFolders(syncId, list);
    }

    /**
     * A null or empty list is rejected here; null elements inside it are skipped on the work
     * thread.
     */
    public int removeFolders(int syncId, List<SyncItemBase> folders) {
        if (!connected) {
            Log.e("kksync", "postRemoveFolder: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == folders || folders.isEmpty()) {
            Log.e("kksync", "postRemoveFolder: remove data null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_REMOVE_FOLDER, syncId, 0, folders);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int removeItem(int syncId, SyncFolderBase item) {
        ArrayList<SyncFolderBase> list = new ArrayList<SyncFolderBase>();
        list.add(item);
        return this.removeItems(syncId, list);
    }

    /**
     * Same rules as removeFolders; an item with an empty parent id is removed from a folder of its
     * type that holds it.
     */
    public int removeItems(int syncId, List<SyncFolderBase> items) {
        if (!connected) {
            Log.e("kksync", "postRemoveItem: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == items || items.isEmpty()) {
            Log.e("kksync", "postRemoveItem: remove data null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_REMOVE_ITEM, syncId, 0, items);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getFolderList(int syncId, String folderType) {
        return this.getFolderList(syncId, folderType, false);
    }

    public int getFolderList(int syncId, String folderType, boolean needWorkStatus) {
        ArrayList<String> folderTypes = new ArrayList<String>();
        folderTypes.add(folderType);
        return this.getFolderList(syncId, folderTypes, needWorkStatus);
    }

    public int getFolderList(int syncId, List<String> folderTypes) {
        return this.getFolderList(syncId, folderTypes, false);
    }

    /**
     * A null folderTypes list is allowed and returns every folder; the single-type overloads
     * always pass a list. needWorkStatus travels as arg2 and adds a per-folder status to the
     * result.
     */
    public int getFolderList(int syncId, List<String> folderTypes, boolean needWorkStatus) {
        if (!connected) {
            Log.e("kksync", "postGetFolderList: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == this.dataDecoder) {
            Log.e("kksync", "postGetFolderList: you must set data decoder before use !");
            return KK_SYNC_ERROR_DATA;
        }

        int trueOrFalse = needWorkStatus ? 1 : 0;
        Message msg = this.workHandler.obtainMessage(MSG_GET_FOLDER_LIST, syncId, trueOrFalse,
                folderTypes);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getItemList(int syncId, SyncItemBase folder) {
        return this.getItemList(syncId, folder, false);
    }

    public int getItemList(int syncId, SyncItemBase folder, boolean needWorkStatus) {
        ArrayList<SyncItemBase> list = new ArrayList<SyncItemBase>();
        list.add(folder);
        return this.getItemList(syncId, list, needWorkStatus);
    }

    public int getItemList(int syncId, List<SyncItemBase> folders) {
        return this.getItemList(syncId, folders, false);
    }

    /**
     * Every folder in the list is looked up by id inside the type of the first one, so all folders
     * should share one type.
     */
    public int getItemList(int syncId, List<SyncItemBase> folders, boolean needWorkStatus) {
        if (!connected) {
            Log.e("kksync", "postGetItemList: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == this.dataDecoder) {
            Log.e("kksync", "postGetItemList: you must set data decoder before use !");
            return KK_SYNC_ERROR_DATA;
        }

        if (null == folders || folders.isEmpty()) {
            Log.e("kksync", "postGetItemList: folder list is null !");
            return KK_SYNC_ERROR_DATA;
        }
        int trueOrFalse = needWorkStatus ? 1 : 0;
        Message msg = this.workHandler.obtainMessage(MSG_GET_ITEM_LIST, syncId, trueOrFalse,
                folders);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getFolderCount(int syncId, String folderType) {
        ArrayList<String> folderTypes = new ArrayList<String>();
        folderTypes.add(folderType);
        return this.getFolderCount(syncId, folderTypes);
    }

    /**
     * A null list counts every folder.
     */
    public int getFolderCount(int syncId, List<String> folderTypes) {
        if (!connected) {
            Log.e("kksync", "postGetFolderCount: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_FOLDER_COUNT, syncId, 0, folderTypes);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getFolderItemCount(int syncId, SyncItemBase folder) {
        if (!connected) {
            Log.e("kksync", "postGetFolderItemCount: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == folder) {
            Log.e("kksync", "postGetFolderItemCount: folder is null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_FOLDER_ITEM_COUNT, syncId, 0, folder);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getItemCount(int syncId, String folderType) {
        ArrayList<String> folderTypes = new ArrayList<String>();
        folderTypes.add(folderType);
        return this.getItemCount(syncId, folderTypes);
    }

    /**
     * A null list sums the items of every loaded folder.
     */
    public int getItemCount(int syncId, List<String> folderTypes) {
        if (!connected) {
            Log.e("kksync", "postGetMetadataItemCount: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_ITEM_COUNT, syncId, 0, folderTypes);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    /**
     * Reports STATUS_VOID, STATUS_SYNCED or STATUS_SYNCING through onFolderStatusLoaded.
     */
    public int getFolderStatus(int syncId, SyncItemBase folder) {
        if (!connected) {
            Log.e("kksync", "postGetFolderStatus: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == folder) {
            Log.e("kksync", "postGetFolderStatus: folder is null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_FOLDER_STATUS, syncId, 0, folder);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public int getItemStatus(int syncId, SyncFolderBase item) {
        if (!connected) {
            Log.e("kksync", "postGetItemStatus: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == item) {
            Log.e("kksync", "postGetItemStatus: folder is null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_ITEM_STATUS, syncId, 0, item);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    /**
     * The same list object comes back in onFolderListStatusLoaded with setLocalVer called on each
     * folder; an empty list is accepted.
     */
    public int getFolderListStatus(int syncId, List<SyncItemBase> folders) {
        if (!connected) {
            Log.e("kksync", "postGetFolderListStatus: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == folders) {
            Log.e("kksync", "postGetFolderListStatus: folder list is null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_FOLDER_LIST_STATUS, syncId, 0,
                folders);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    /**
     * Like getFolderListStatus, but the status is written with setVersion on each item.
     */
    public int getItemListStatus(int syncId, List<SyncFolderBase> items) {
        if (!connected) {
            Log.e("kksync", "postGetItemListStatus: you must set a account before use !");
            return KK_SYNC_ERROR_NOT_INIT;
        }
        if (null == items) {
            Log.e("kksync", "postGetItemListStatus: folder list is null !");
            return KK_SYNC_ERROR_DATA;
        }
        Message msg = this.workHandler.obtainMessage(MSG_GET_ITEM_LIST_STATUS, syncId, 0, items);
        if (this.isSyncing()) {
            Log.w("kksync", "sync is doing ... we send task to queue");
            pendingMessages.add(msg);
        } else {
            this.workHandler.sendMessage(msg);
        }
        return syncId;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * SETUP_CANCEL counts as syncing too, so requests keep being parked until finishSync resets
     * the state.
     */
    public boolean isSyncing() {
        return this.syncState.get() > SETUP_NONE;
    }

    public boolean isDataLoading() {
        // The id is cleared only when CB_DATA_LOADED is delivered on the callback thread.
        return dataBundleLoadId > 0;
    }

    public boolean isLocalUser() {
        return TextUtils.equals(LOCAL_USER_ID, userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Needs a connection, since disconnect nulls accountStatus.
     */
    public long getLastSyncTime() {
        return accountStatus.getLastSyncTime();
    }

    /**
     * The apply, merge, load and copy methods are run from this handler's thread through its
     * messages, one at a time.
     */
    private Handler workHandler; // background work thread
    /**
     * Bound to the looper of the constructing thread; listener calls and the pendingMessages flush
     * run there.
     */
    private Handler callbackHandler; // thread that created the manager

    /**
     * Work message codes: msg.what picks the method to run, the caller's syncId rides in arg1 and
     * a flag in arg2.
     */
    private static final int MSG_ADD_FOLDER = 100;
    private static final int MSG_ADD_ITEM = MSG_ADD_FOLDER + 1;
    private static final int MSG_REMOVE_FOLDER = MSG_ADD_FOLDER + 2;
    private static final int MSG_REMOVE_ITEM = MSG_ADD_FOLDER + 3;
    private static final int MSG_GET_FOLDER_LIST = MSG_ADD_FOLDER + 4;
    private static final int MSG_GET_ITEM_LIST = MSG_ADD_FOLDER + 5;
    private static final int MSG_GET_FOLDER_COUNT = MSG_ADD_FOLDER + 6;
    private static final int MSG_GET_FOLDER_ITEM_COUNT = MSG_ADD_FOLDER + 7;
    private static final int MSG_GET_ITEM_COUNT = MSG_ADD_FOLDER + 8;
    private static final int MSG_GET_FOLDER_STATUS = MSG_ADD_FOLDER + 9;
    private static final int MSG_GET_ITEM_STATUS = MSG_ADD_FOLDER + 10;
    private static final int MSG_IMPORT_DATA = MSG_ADD_FOLDER + 11;
    private static final int MSG_SETUP = MSG_ADD_FOLDER + 12;
    private static final int MSG_GET_FOLDER_LIST_STATUS = MSG_ADD_FOLDER + 13;
    private static final int MSG_GET_ITEM_LIST_STATUS = MSG_ADD_FOLDER + 14;

    /**
     * The two account-level codes sit apart from the per-request ones.
     */
    private static final int MSG_LOAD_DATA_BUNDLE = MSG_ADD_FOLDER + 100;
    private static final int MSG_COPY_TO_LOCAL = MSG_LOAD_DATA_BUNDLE + 1;

    /**
     * resetState removes queued messages with these codes; MSG_COPY_TO_LOCAL is left out, so a
     * copy queued by disconnect still runs.
     */
    private static final int[] WORK_MSG_CODES = new int[] { // handler message
            MSG_ADD_FOLDER, MSG_ADD_ITEM, MSG_REMOVE_FOLDER, MSG_REMOVE_ITEM, MSG_GET_FOLDER_LIST,
            MSG_GET_ITEM_LIST, MSG_GET_FOLDER_COUNT, MSG_GET_FOLDER_ITEM_COUNT, MSG_GET_ITEM_COUNT,
            MSG_GET_FOLDER_STATUS, MSG_GET_ITEM_STATUS, MSG_IMPORT_DATA, MSG_SETUP,
            MSG_GET_FOLDER_LIST_STATUS, MSG_GET_ITEM_LIST_STATUS, MSG_LOAD_DATA_BUNDLE,
    };

    /**
     * Callback codes; each handler recognizes only its own set and returns false for any other
     * code.
     */
    private static final int CALLBACK_MSG_START = 1000;
    private static final int CB_DATA_LOADED = CALLBACK_MSG_START;
    private static final int CB_FOLDER_ADDED = CALLBACK_MSG_START + 1;
    private static final int CB_ITEM_ADDED = CALLBACK_MSG_START + 2;
    private static final int CB_FOLDER_REMOVED = CALLBACK_MSG_START + 3;
    private static final int CB_ITEM_REMOVED = CALLBACK_MSG_START + 4;
    private static final int CB_FOLDER_LIST = CALLBACK_MSG_START + 5;
    private static final int CB_ITEM_LIST = CALLBACK_MSG_START + 6;
    private static final int CB_FOLDER_COUNT = CALLBACK_MSG_START + 7;
    private static final int CB_FOLDER_ITEM_COUNT = CALLBACK_MSG_START + 8;
    private static final int CB_ITEM_COUNT = CALLBACK_MSG_START + 9;
    private static final int CB_FOLDER_STATUS = CALLBACK_MSG_START + 10;
    private static final int CB_ITEM_STATUS = CALLBACK_MSG_START + 11;
    private static final int CB_IMPORT_DONE = CALLBACK_MSG_START + 12;
    private static final int CB_SYNC_FINISHED = CALLBACK_MSG_START + 13;
    private static final int CB_FLUSH_QUEUE = CALLBACK_MSG_START + 14;
    private static final int CB_FOLDER_LIST_STATUS = CALLBACK_MSG_START + 15;
    private static final int CB_ITEM_LIST_STATUS = CALLBACK_MSG_START + 16;

    /**
     * resetState removes every queued callback with these codes on disconnect.
     */
    private static final int[] CALLBACK_MSG_CODES = new int[] { // handler
                                                                // message
            CB_DATA_LOADED, CB_FOLDER_ADDED, CB_ITEM_ADDED, CB_FOLDER_REMOVED, CB_ITEM_REMOVED,
            CB_FOLDER_LIST, CB_ITEM_LIST, CB_FOLDER_COUNT, CB_FOLDER_ITEM_COUNT,
            CB_ITEM_COUNT, CB_FOLDER_STATUS, CB_ITEM_STATUS, CB_IMPORT_DONE, CB_SYNC_FINISHED,
            CB_FLUSH_QUEUE, CB_FOLDER_LIST_STATUS, CB_ITEM_LIST_STATUS
    };

    /**
     * Public calls return these codes directly, and work-thread results carry them in arg2 of the
     * callback message.
     */
    private static final int KK_SYNC_OK = 0;
    private static final int KK_SYNC_ERROR_NOT_INIT = -900;
    private static final int KK_SYNC_ERROR_UNREGISTER = -901;
    private static final int KK_SYNC_ERROR_FULL = -902;
    private static final int KK_SYNC_ERROR_BUSY = -903;
    private static final int KK_SYNC_ERROR_EXISTED = -903;
    private static final int KK_SYNC_ERROR_NOT_FOUND = -904;
    private static final int KK_SYNC_ERROR_NO_FOLDER = -905;
    private static final int KK_SYNC_ERROR_CANCELLED = -998;
    private static final int KK_SYNC_ERROR_DATA = -999;

    /**
     * A response status other than this ends the sync, with the status itself passed on as the
     * error code.
     */
    private static final int SERVER_STATUS_OK = 200;

    /**
     * MAX_FOLDER_SIZE caps folderList across all types; MAX_ITEM_SIZE caps each folder's item
     * bundle. Both apply to local adds and imports.
     */
    private static final int MAX_FOLDER_SIZE = 100;
    private static final int MAX_ITEM_SIZE = 2000;

    // local work status of a folder or item
    private static final int STATUS_VOID = 0;
    /**
     * Reported by the status queries: VOID when the entry is absent, SYNCED when no pending op
     * names it, SYNCING when one does.
     */
    private static final int STATUS_SYNCING = 1;
    private static final int STATUS_SYNCED = 2;

    /**
     * Stored in op records; merges and saveFolderOp/saveItemOp branch on this value.
     */
    private static final int OP_ADD = 0;
    private static final int OP_DELETE = 1;

    // from MSG_SETUP status to total sync status;
    private static final int SETUP_NONE = 0;
    /**
     * Each stage also travels as arg1 of MSG_SETUP so handleSetup knows which response it holds.
     */
    private static final int SETUP_FOLDER_LIST = 1;
    private static final int SETUP_ITEM_LIST = 2;
    private static final int SETUP_SYNC = 3;
    private static final int SETUP_CANCEL = 4;

    /**
     * The thread name adds the hash code so each instance's thread can be told apart.
     */
    private void initHandlers() {
        this.syncThread = new HandlerThread("kksync-thread" + hashCode(),
                android.os.Process.THREAD_PRIORITY_DEFAULT);
        this.syncThread.start();

        // * this is background work thread.
        this.workHandler = new Handler(syncThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false for unknown codes lets Handler fall back to its own
                // handleMessage.
                boolean needRet = true;
                switch (msg.what) {
                case MSG_ADD_FOLDER:
                    // arg2 of 1 means update; see postFolder.
                    SyncManager.this.applyFolder(msg.arg1, (SyncFolderBundleEntry.Builder) msg.obj, 1 == msg.arg2);
                    break;
                case MSG_ADD_ITEM:
                    SyncManager.this.applyItem(msg.arg1, (ItemRequest) msg.obj);
                    break;
                case MSG_REMOVE_FOLDER:
                    SyncManager.this.applyRemoveFolders(msg.arg1, (List<SyncItemBase>) msg.obj);
                    break;
                case MSG_REMOVE_ITEM:
                    SyncManager.this.applyRemoveItems(msg.arg1, (List<SyncFolderBase>) msg.obj);
                    break;
                case MSG_GET_FOLDER_LIST:
                    SyncManager.this.applyGetFolderList(msg.arg1, (List<String>) msg.obj,
                            1 == msg.arg2);
                    break;
                case MSG_GET_ITEM_LIST:
                    SyncManager.this.applyGetItemList(msg.arg1, (List<SyncItemBase>) msg.obj,
                            1 == msg.arg2);
                    break;
                case MSG_GET_FOLDER_COUNT:
                    SyncManager.this.applyGetFolderCount(msg.arg1, (List<String>) msg.obj);
                    break;
                case MSG_GET_FOLDER_ITEM_COUNT:
                    SyncManager.this.applyGetFolderItemCount(msg.arg1, (SyncItemBase) msg.obj);
                    break;
                case MSG_GET_ITEM_COUNT:
                    SyncManager.this.applyGetItemCount(msg.arg1, (List<String>) msg.obj);
                    break;
                case MSG_GET_FOLDER_STATUS:
                    SyncManager.this.applyGetFolderStatus(msg.arg1, (SyncItemBase) msg.obj);
                    break;
                case MSG_GET_ITEM_STATUS:
                    SyncManager.this.applyGetItemStatus(msg.arg1, (SyncFolderBase) msg.obj);
                    break;
                case MSG_GET_FOLDER_LIST_STATUS:
                    SyncManager.this.applyGetFolderListStatus(msg.arg1, (List<SyncItemBase>) msg.obj);
                    break;
                case MSG_GET_ITEM_LIST_STATUS:
                    SyncManager.this.applyGetItemListStatus(msg.arg1,
                            (List<SyncFolderBase>) msg.obj);
                    break;
                case MSG_IMPORT_DATA:
                    SyncManager.this.applyImport(msg.arg1,
                            (Map<SyncItemBase, List<SyncFolderBase>>) msg.obj);
                    break;
                case MSG_SETUP:
                    // arg1 is the stage and arg2 the error code, as set by sendSetupMessage.
                    SyncManager.this.handleSetup(msg.arg1, msg.arg2, msg.obj);
                    break;
                case MSG_LOAD_DATA_BUNDLE:
                    // Always ends with CB_DATA_LOADED, whose handling clears the load id.
                    SyncManager.this.loadData(true, (String) msg.obj);
                    break;
                case MSG_COPY_TO_LOCAL:
                    SyncManager.this.copyToLocal((String) msg.obj);
                    break;
                default:
                    needRet = false;
                    break;
                }
                return needRet;
            }
        });

        // Listener methods receive the caller's syncId from arg1 and a result code from arg2.
        this.callbackHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean needRet = true;
                try {
                    switch (msg.what) {
                    case CB_DATA_LOADED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            // The id is read before it is zeroed, so listeners get the value
                            // loadDataBundle returned and isDataLoading stays true until they have
                            // all run.
                            sl.onDataBundleLoaded(dataBundleLoadId);
                        }
                        dataBundleLoadId = 0;
                        break;
                    case CB_FOLDER_ADDED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderAdded(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_ITEM_ADDED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemAdded(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_FOLDER_REMOVED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderRemoved(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_ITEM_REMOVED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemRemoved(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_FOLDER_LIST:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderListLoaded(msg.arg1, msg.arg2, (ArrayList<SyncItemBase>) msg.obj);
                        }
                        break;
                    case CB_ITEM_LIST:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemListLoaded(msg.arg1, msg.arg2,
                                    (HashMap<String, List<SyncFolderBase>>) msg.obj);
                        }
                        break;
                    case CB_FOLDER_COUNT:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderCountLoaded(msg.arg1, msg.arg2, (Integer) msg.obj);
                        }
                        break;
                    case CB_FOLDER_ITEM_COUNT:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderItemCountLoaded(msg.arg1, msg.arg2, (Integer) msg.obj);
                        }
                        break;
                    case CB_ITEM_COUNT:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemCountLoaded(msg.arg1, msg.arg2, (Integer) msg.obj);
                        }
                        break;
                    case CB_FOLDER_STATUS:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderStatusLoaded(msg.arg1, msg.arg2, (Integer) msg.obj);
                        }
                        break;
                    case CB_ITEM_STATUS:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemStatusLoaded(msg.arg1, msg.arg2, (Integer) msg.obj);
                        }
                        break;
                    case CB_IMPORT_DONE:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onImportDone(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_SYNC_FINISHED:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onSyncFinished(msg.arg1, msg.arg2);
                        }
                        break;
                    case CB_FLUSH_QUEUE:
                        // Sent by finishSync right after CB_SYNC_FINISHED, so listeners learn the
                        // sync ended before parked requests run; each is handed to the work thread
                        // in the order it was parked.
                        while (!pendingMessages.isEmpty()) {
                            Message pendingMsg = pendingMessages.remove(0);
                            SyncManager.this.workHandler.sendMessage(pendingMsg);
                        }
                        break;
                    case CB_FOLDER_LIST_STATUS:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onFolderListStatusLoaded(msg.arg1, msg.arg2, (List<SyncItemBase>) msg.obj);
                        }
                        break;
                    case CB_ITEM_LIST_STATUS:
                        for (SyncListener sl : SyncManager.this.listeners) {
                            sl.onItemListStatusLoaded(msg.arg1, msg.arg2, (List<SyncFolderBase>) msg.obj);
                        }
                        break;
                    default:
                        needRet = false;
                        break;
                    }
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                    needRet = false;
                }
                return needRet;
            }
        });
    }

    /**
     * Rejects an add of an existing folder, an update of a missing one, and an add when 100
     * folders exist; updates skip the cap. An update replaces the entry in place and keeps its
     * items; an add appends it and gives it an empty item bundle and version entries, saved at
     * once. Either way an OP_ADD op replaces any earlier pending op for the folder, and both
     * bundles are saved before OK is reported.
     */
    private void applyFolder(int syncId, SyncFolderBundleEntry.Builder folderInfo, boolean isUpdateFolder) {
        int index = this.findFolderIndex(folderInfo.getParentId(), folderInfo.getId(), -1);
        if (index >= 0 && !isUpdateFolder) {
            Log.e("kksync",
                    "addFolder: already existed folder: " + folderInfo.getParentId() + "-"
                            + folderInfo.getId());
            this.sendCallback(CB_FOLDER_ADDED, syncId, KK_SYNC_ERROR_EXISTED, null);
            return;
        }
        if (index < 0 && isUpdateFolder) {
            Log.e("kksync",
                    "updateFolder: folder not existed: " + folderInfo.getParentId() + "-"
                            + folderInfo.getId());
            this.sendCallback(CB_FOLDER_ADDED, syncId, KK_SYNC_ERROR_NOT_FOUND, null);
            return;
        }
        if (this.folderList.getEntriesCount() >= MAX_FOLDER_SIZE && !isUpdateFolder) {
            Log.e("kksync", "addFolder: folder size is full: " + this.folderList.getEntriesCount());
            this.sendCallback(CB_FOLDER_ADDED, syncId, KK_SYNC_ERROR_FULL, null);
            return;
        }

        if (index >= 0) {
            folderList.setEntries(index, folderInfo);
        } else {
            folderList.addEntries(folderInfo);
            this.addFolderEntry(folderInfo.getParentId(), folderInfo.getId(), false);
        }
        this.addFolderOp(folderInfo, OP_ADD);

        storage.saveFolderBundle(folderList);
        storage.saveFolderOpBundle(this.folderOpStore);
        this.sendCallback(CB_FOLDER_ADDED, syncId, KK_SYNC_OK, null);
    }

    /**
     * Fails with KK_SYNC_ERROR_NO_FOLDER when the folder is not in folderList, and with
     * KK_SYNC_ERROR_NOT_FOUND when its type or bundle is missing from metadataMap.
     */
    private void applyItem(int syncId, ItemRequest itemRequest) {
        int folderIndex = this.findFolderIndex(itemRequest.folderType, itemRequest.folderId, -1);
        if (folderIndex <= -1) {
            Log.e("kksync", "addItem: " + itemRequest.folderType + "-" + itemRequest.folderId +
                    " don't belong any folder !");
            this.sendCallback(CB_ITEM_ADDED, syncId, KK_SYNC_ERROR_NO_FOLDER, null);
            return;
        }
        HashMap<String, SyncItemBundle.Builder> folderItemBundle = this.metadataMap.get(itemRequest.folderType);
        if (null == folderItemBundle) {
            Log.e("kksync", "addItem: item list don't existed !");
            this.sendCallback(CB_ITEM_ADDED, syncId, KK_SYNC_ERROR_NOT_FOUND, null);
            return;
        }
        SyncItemBundle.Builder items = folderItemBundle.get(itemRequest.folderId);
        if (null == items) {
            Log.e("kksync", "addItem: item list don't existed !");
            this.sendCallback(CB_ITEM_ADDED, syncId, KK_SYNC_ERROR_NOT_FOUND, null);
            return;
        }

        int index, lastIndex;
        index = this.findItemIndex(items, itemRequest.item.getId(), -1);
        // Removing the old entry first turns an update into remove-and-append, so updated items
        // move to the end. It runs before the size check, so replacing an item in a full bundle
        // still fits: 2000 entries minus the replaced one leaves 1999.
        if (index >= 0) {
            items.removeEntries(index);
        }
        // * find the item with the old name, it is updated to the new name
        // item, and clear the old item.
        if (!TextUtils.isEmpty(itemRequest.originItemId)) {
            lastIndex = this.findItemIndex(items, itemRequest.originItemId, -1);
            if (lastIndex >= 0) {
                items.removeEntries(lastIndex);
            }
        }
        if (items.getEntriesCount() >= MAX_ITEM_SIZE) {
            Log.e("kksync", "addItem: item size is full: " + items.getEntriesCount());
            this.sendCallback(CB_ITEM_ADDED, syncId, KK_SYNC_ERROR_FULL, null);
            return;
        }

        // The op records an add for the new id only.
        items.addEntries(itemRequest.item);
        this.addItemOp(itemRequest.folderType, itemRequest.folderId, itemRequest.item, OP_ADD);

        storage.saveItemBundle(items);
        storage.saveItemOpBundle(this.itemOpStore);
        this.sendCallback(CB_ITEM_ADDED, syncId, KK_SYNC_OK, null);
    }

    /**
     * Merges a whole map of folders and their items in one message and saves everything once at
     * the end, including the version bundle touched by addFolderEntry.
     */
    private void applyImport(int syncId, Map<SyncItemBase, List<SyncFolderBase>> rawData) {
        Iterator<Map.Entry<SyncItemBase, List<SyncFolderBase>>> entries = rawData.entrySet()
                .iterator();

        // Only folders present before the import are searched for a match, since new ones are
        // appended behind this count. Example: with 3 stored folders, a key matching folder 2
        // replaces it in place, while a new key is appended as folder 4 and is not scanned for
        // later keys.
        int notUpdateFolderSize = this.folderList.getEntriesCount();
        ArrayList<SyncItemBundle.Builder> needSaveItems = new ArrayList<SyncItemBundle.Builder>();
        while (entries.hasNext()) {
            Map.Entry<SyncItemBase, List<SyncFolderBase>> entry = entries.next();
            SyncItemBase folder = entry.getKey();
            if (null == folder) {
                continue;
            }
            String folderType = folder.getType();
            String folderId = folder.getId();

            SyncFolderBundleEntry.Builder folderInfo = null;
            if (notUpdateFolderSize > 0) {
                int index = this.findFolderIndex(folderType, folderId, notUpdateFolderSize);
                if (index >= 0) {
                    folderInfo = SyncFolderBundleEntry.newBuilder().setParentId(folderType).setId(folderId)
                            .setData(folder.getGroup());
                    folderList.setEntries(index, folderInfo);
                } else {
                    if (folderList.getEntriesCount() >= MAX_FOLDER_SIZE) {
                        Log.w("kksync", "import data: folder size is full, ignore some data! ");
                        // Hitting the cap stops the whole import; the remaining map entries are
                        // dropped, but what was merged so far is still saved and reported as
                        // KK_SYNC_OK.
                        break;
                    }
                    folderInfo = SyncFolderBundleEntry.newBuilder().setParentId(folderType).setId(folderId)
                            .setData(folder.getGroup());
                    folderList.addEntries(folderInfo);
                    this.addFolderEntry(folderType, folderId, false);
                }
            } else {
                if (folderList.getEntriesCount() >= MAX_FOLDER_SIZE) {
                    Log.w("kksync", "import data: folder size is full, ignore some data! ");
                    break;
                }
                folderInfo = SyncFolderBundleEntry.newBuilder().setParentId(folderType).setId(folderId)
                        .setData(folder.getGroup());
                folderList.addEntries(folderInfo);
                this.addFolderEntry(folderType, folderId, false);
            }
            // Every imported folder gets a pending add op, whether replaced or new.
            this.addFolderOp(folderInfo, OP_ADD);

            List<SyncFolderBase> items = entry.getValue();
            // A folder with a null item list is still added; only its item part is skipped.
            if (null == items) {
                continue;
            }
            // save items
            SyncItemBundle.Builder folderItem = metadataMap.get(folderType).get(folderId);
            // The bundle read above exists for every folder in folderList: loadData built it for
            // stored folders and addFolderEntry for new ones. Items follow the same prefix rule as
            // folders, and the size check breaks out of this folder's items only, so later folders
            // are still imported.
            int size = folderItem.getEntriesCount();
            for (SyncFolderBase item : items) {
                SyncItemBundleEntry.Builder itemInfo = null;
                if (size > 0) {
                    int index = this.findItemIndex(folderItem, item.getId(), size);
                    if (index >= 0) {
                        itemInfo = SyncItemBundleEntry.newBuilder().setId(item.getId())
                                .setData(item.getGroup());
                        folderItem.setEntries(index, itemInfo);
                    } else {
                        if (folderItem.getEntriesCount() >= MAX_ITEM_SIZE) {
                            Log.w("kksync",
                                    "import data: folder item size is full, "
                                            + "ignore some data! ");
                            break;
                        }
                        itemInfo = SyncItemBundleEntry.newBuilder().setId(item.getId())
                                .setData(item.getGroup());
                        folderItem.addEntries(itemInfo);
                    }
                } else {
                    if (folderItem.getEntriesCount() >= MAX_ITEM_SIZE) {
                        Log.w("kksync",
                                "import data: folder item size is full, ignore some data! ");
                        break;
                    }
                    itemInfo = SyncItemBundleEntry.newBuilder().setId(item.getId()).setData(item.getGroup());
                    folderItem.addEntries(itemInfo);
                }
                this.addItemOp(folderType, folderId, itemInfo, OP_ADD);
            }
            // A folder whose item list is not null is queued for saving even when no item changed.
            needSaveItems.add(folderItem);
        }

        storage.saveFolderBundle(folderList);
        for (SyncItemBundle.Builder item : needSaveItems) {
            storage.saveItemBundle(item);
        }
        storage.saveFolderOpBundle(this.folderOpStore);
        storage.saveItemOpBundle(this.itemOpStore);
        storage.saveVerBundle(this.versionStore);
        needSaveItems.clear();
        this.sendCallback(CB_IMPORT_DONE, syncId, KK_SYNC_OK, null);
    }

    /**
     * Works in two passes: the first finds each folder and removes it from folderList, searching
     * again each time since a removal shifts later indices; the second drops each folder's item
     * bundle with a delete op per item, deletes its file and records a folder delete op. Folders
     * not found are ignored and the callback still reports OK.
     */
    private void applyRemoveFolders(int syncId, List<SyncItemBase> folders) {
        ArrayList<SyncFolderBundleEntry> needDeleteFolders = new ArrayList<SyncFolderBundleEntry>();
        for (SyncItemBase folder : folders) {
            if (null == folder) {
                continue;
            }
            String folderType = folder.getType();
            String folderId = folder.getId();
            int index = this.findFolderIndex(folderType, folderId, -1);
            if (index >= 0) {
                needDeleteFolders.add(folderList.getEntries(index));
                folderList.removeEntries(index);
            }
        }
        if (!needDeleteFolders.isEmpty()) {
            for (SyncFolderBundleEntry folder : needDeleteFolders) {
                String folderType = folder.getParentId();
                String folderId = folder.getId();
                this.removeFolderEntry(folderType, folderId, false);
                // saveFolderOp first removes any pending add, then drops this delete when the
                // folder type has no remote version, so a folder of a never-synced type leaves no
                // op behind.
                this.addFolderOp(folder, OP_DELETE);
            }
            // save after delete all.
            storage.saveFolderBundle(folderList);
            storage.saveFolderOpBundle(this.folderOpStore);
        }
        needDeleteFolders.clear();

        this.sendCallback(CB_FOLDER_REMOVED, syncId, KK_SYNC_OK, null);
    }

    /**
     * Items of an unknown type, without a bundle, or not found are skipped; the callback reports
     * OK regardless. Each removal records a delete op that saveItemOp keeps only when the folder
     * has a remote item version.
     */
    private void applyRemoveItems(int syncId, List<SyncFolderBase> items) {

        List<SyncItemBundle.Builder> needSaveItems = new ArrayList<SyncItemBundle.Builder>();
        for (SyncFolderBase item : items) {
            if (null == item) {
                continue;
            }
            String folderType = item.getType();
            HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
            if (null == folderItem) {
                Log.w("kksync", "remove item: " + folderType + ", item bundle don't existed !");
                continue;
            }

            int index = -1;
            SyncItemBundle.Builder itemBundle = null;
            String folderId = item.getParentId();
            if (TextUtils.isEmpty(folderId)) {
                // delete from any folder, the last folder holding the item wins.
                for (HashMap.Entry<String, SyncItemBundle.Builder> entry : folderItem.entrySet()) {
                    List<SyncItemBundleEntry> itemList = entry.getValue().getEntriesList();
                    for (int i = 0; i < itemList.size(); i++) {
                        SyncItemBundleEntry itemInfo = itemList.get(i);
                        if (TextUtils.equals(itemInfo.getId(), item.getId())) {
                            itemBundle = entry.getValue();
                            // The bundle's id is the folder id, because loadData and
                            // addFolderEntry build each bundle with setId(folderId).
                            folderId = itemBundle.getId();
                            index = i;
                            // This break leaves only the inner loop, so the scan continues through
                            // later bundles and a later match overwrites index, itemBundle and
                            // folderId; "last" follows HashMap iteration order, not folder order.
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(folderId)) {
                    // * this item is not in any folder
                    continue;
                }
            } else {
                itemBundle = folderItem.get(folderId);
                if (null == itemBundle) {
                    continue;
                }
                index = this.findItemIndex(itemBundle, item.getId(), -1);
            }
            if (index >= 0) {
                SyncItemBundleEntry itemInfo = itemBundle.getEntries(index);
                itemBundle.removeEntries(index);

                // The op copies name and value from itemInfo.
                this.addItemOp(folderType, folderId, itemInfo, OP_DELETE);
                // A bundle hit by several items is added once per item and saved that many times.
                needSaveItems.add(itemBundle);
            }
        }
        if (!needSaveItems.isEmpty()) {
            for (SyncItemBundle.Builder item : needSaveItems) {
                storage.saveItemBundle(item);
            }
            storage.saveItemOpBundle(this.itemOpStore);
        }
        needSaveItems.clear();

        this.sendCallback(CB_ITEM_REMOVED, syncId, KK_SYNC_OK, null);
    }

    /**
     * With null types every folder comes back in list order; otherwise the folders of each
     * requested type in turn, so results are grouped by type in request order and a repeated type
     * repeats its folders.
     */
    private void applyGetFolderList(int syncId, List<String> folderTypes, boolean needWorkStatus) {
        ArrayList<SyncItemBase> folders = new ArrayList<SyncItemBase>();
        List<SyncFolderBundleEntry> folderInfos = null;
        if (null == folderTypes) {
            folderInfos = new ArrayList<SyncFolderBundleEntry>(this.folderList.getEntriesList());
        } else {
            folderInfos = new ArrayList<SyncFolderBundleEntry>();
            List<SyncFolderBundleEntry> totals = this.folderList.getEntriesList();
            for (String folderType : folderTypes) {
                for (SyncFolderBundleEntry folderInfo : totals) {
                    if (null == folderInfo) {
                        continue;
                    }
                    if (TextUtils.equals(folderType, folderInfo.getParentId())) {
                        folderInfos.add(folderInfo);
                    }
                }
            }
        }
        // decode
        for (SyncFolderBundleEntry folderInfo : folderInfos) {
            if (null == folderInfo) {
                continue;
            }
            // The decoder receives the parent id as the type, plus the folder id and stored data.
            SyncItemBase folder = this.dataDecoder.createItem(folderInfo.getParentId(),
                    folderInfo.getId(), folderInfo.getData());
            HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderInfo.getParentId());
            if (null != folderItem) {
                SyncItemBundle.Builder items = folderItem.get(folderInfo.getId());
                if (null != items) {
                    // setRemoteVer receives the folder's current item count; a folder with 12
                    // stored items gets 12.
                    folder.setRemoteVer(items.getEntriesCount());
                }
            }
            // A folder in the list always exists locally, so only SYNCED or SYNCING can be set
            // here.
            if (needWorkStatus) {
                int index = this.findFolderOpIndex(folderInfo.getParentId(), folderInfo.getId());
                if (index < 0) {
                    folder.setLocalVer(STATUS_SYNCED);
                } else {
                    folder.setLocalVer(STATUS_SYNCING);
                }
            }
            folders.add(folder);
        }

        folderInfos.clear();

        this.sendCallback(CB_FOLDER_LIST, syncId, KK_SYNC_OK, folders);
    }

    /**
     * for background thread
     */
    private void applyGetItemList(int syncId, List<SyncItemBase> folders, boolean needWorkStatus) {
        // Lookups use the first folder's type, and getItemList guarantees the list is not empty.
        // The result maps folder id to decoded items; folders without a bundle are left out of the
        // map rather than mapped to an empty list.
        HashMap<String, List<SyncFolderBase>> allItems = new HashMap<String, List<SyncFolderBase>>();
        String folderType = folders.get(0).getType();
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
        // An unknown type reports NOT_FOUND with the empty map, not null.
        if (null == folderItem) {
            Log.e("kksync", "getItemList: metadata don't existed !");
            this.sendCallback(CB_ITEM_LIST, syncId, KK_SYNC_ERROR_NOT_FOUND, allItems);
            return;
        }

        for (SyncItemBase folder : folders) {
            String folderId = folder.getId();
            List<SyncFolderBase> items = new ArrayList<SyncFolderBase>();
            SyncItemBundle.Builder folderItems = folderItem.get(folderId);
            if (folderItems != null) {
                List<SyncItemBundleEntry> temps = folderItems.getEntriesList();
                for (SyncItemBundleEntry itemInfo : temps) {
                    if (null == itemInfo) {
                        continue;
                    }
                    SyncFolderBase item = this.dataDecoder.createFolder(folderType, itemInfo.getId(),
                            folderId, itemInfo.getData());
                    if (needWorkStatus) {
                        int index = this.findItemOpIndex(folderType, folderId, itemInfo.getId());
                        if (index < 0) {
                            item.setVersion(STATUS_SYNCED);
                        } else {
                            item.setVersion(STATUS_SYNCING);
                        }
                    }
                    items.add(item);
                }
                allItems.put(folderId, items);
            }
        }
        this.sendCallback(CB_ITEM_LIST, syncId, KK_SYNC_OK, allItems);
    }

    /**
     * Counts per requested type, so a repeated type counts twice: types ["a","a"] with 3 folders
     * of type "a" gives 6.
     */
    private void applyGetFolderCount(int syncId, List<String> folderTypes) {
        int count = 0;
        if (null == folderTypes) {
            count = this.folderList.getEntriesCount();
        } else {
            List<SyncFolderBundleEntry> totals = this.folderList.getEntriesList();
            for (String folderType : folderTypes) {
                for (SyncFolderBundleEntry folderInfo : totals) {
                    if (TextUtils.equals(folderType, folderInfo.getParentId())) {
                        count++;
                    }
                }
            }
        }

        this.sendCallback(CB_FOLDER_COUNT, syncId, KK_SYNC_OK, Integer.valueOf(count));
    }

    /**
     * A missing type or folder reports KK_SYNC_ERROR_NOT_FOUND with a count of 0.
     */
    private void applyGetFolderItemCount(int syncId, SyncItemBase folder) {
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folder.getType());
        if (null == folderItem) {
            this.sendCallback(CB_FOLDER_ITEM_COUNT, syncId, KK_SYNC_ERROR_NOT_FOUND,
                    Integer.valueOf(0));
            return;
        }
        SyncItemBundle.Builder items = folderItem.get(folder.getId());
        if (null == items) {
            this.sendCallback(CB_FOLDER_ITEM_COUNT, syncId, KK_SYNC_ERROR_NOT_FOUND,
                    Integer.valueOf(0));
            return;
        }
        this.sendCallback(CB_FOLDER_ITEM_COUNT, syncId, KK_SYNC_OK,
                Integer.valueOf(items.getEntriesCount()));
    }

    /**
     * Sums entries across all bundles of all types, or of the listed types only; unknown types add
     * nothing.
     */
    private void applyGetItemCount(int syncId, List<String> folderTypes) {
        int count = 0;
        if (null == folderTypes) {
            Iterator<Map.Entry<String, HashMap<String, SyncItemBundle.Builder>>> entriesMap = this.metadataMap
                    .entrySet().iterator();
            while (entriesMap.hasNext()) {
                Map.Entry<String, HashMap<String, SyncItemBundle.Builder>> entry = entriesMap.next();
                Iterator<Map.Entry<String, SyncItemBundle.Builder>> entriesItem = entry.getValue().entrySet()
                        .iterator();
                while (entriesItem.hasNext()) {
                    Map.Entry<String, SyncItemBundle.Builder> entryItem = entriesItem.next();
                    count += entryItem.getValue().getEntriesCount();
                }
            }
        } else {
            Iterator<Map.Entry<String, SyncItemBundle.Builder>> entriesItem;
            for (String folderType : folderTypes) {
                HashMap<String, SyncItemBundle.Builder> metadataMapEntry = this.metadataMap.get(folderType);
                if (null == metadataMapEntry) {
                    continue;
                }
                entriesItem = metadataMapEntry.entrySet().iterator();
                while (entriesItem.hasNext()) {
                    Map.Entry<String, SyncItemBundle.Builder> entryItem = entriesItem.next();
                    count += entryItem.getValue().getEntriesCount();
                }
            }
        }

        this.sendCallback(CB_ITEM_COUNT, syncId, KK_SYNC_OK, Integer.valueOf(count));
    }

    /**
     * A removed folder whose delete op is still pending is already out of folderList and so
     * reports STATUS_VOID, not STATUS_SYNCING.
     */
    private void applyGetFolderStatus(int syncId, SyncItemBase folder) {
        String folderType = folder.getType();
        String folderId = folder.getId();
        int index = this.findFolderIndex(folderType, folderId, -1);
        if (index < 0) {
            this.sendCallback(CB_FOLDER_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_VOID));
            return;
        }

        index = this.findFolderOpIndex(folderType, folderId);
        if (index < 0) {
            this.sendCallback(CB_FOLDER_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_SYNCED));
        } else {
            this.sendCallback(CB_FOLDER_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_SYNCING));
        }
    }

    /**
     * An empty parent id is resolved to the first folder of that type holding the item, in HashMap
     * iteration order. Every miss reports STATUS_VOID with KK_SYNC_OK.
     */
    private void applyGetItemStatus(int syncId, SyncFolderBase item) {
        String folderType = item.getType();
        String folderId = item.getParentId();
        String itemName = item.getId();
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
        if (null == folderItem) {
            this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_VOID));
            return;
        }

        if (TextUtils.isEmpty(folderId)) {
            // get item from any folder.
            folderId = this.findFolderOfItem(folderType, itemName);
            if (TextUtils.isEmpty(folderId)) {
                this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                        Integer.valueOf(STATUS_VOID));
                return;
            }
        }
        SyncItemBundle.Builder items = folderItem.get(folderId);
        if (null == items) {
            this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_VOID));
            return;
        }

        int index = this.findItemIndex(items, itemName, -1);
        if (index < 0) {
            this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_VOID));
            return;
        }
        index = this.findItemOpIndex(folderType, folderId, itemName);
        if (index < 0) {
            this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_SYNCED));
        } else {
            this.sendCallback(CB_ITEM_STATUS, syncId, KK_SYNC_OK,
                    Integer.valueOf(STATUS_SYNCING));
        }
    }

    /**
     * Writes the status into each passed folder object and returns the same list; null elements
     * are skipped and left unchanged.
     */
    private void applyGetFolderListStatus(int syncId, List<SyncItemBase> folders) {
        if (null == folders) {
            this.sendCallback(CB_FOLDER_LIST_STATUS, syncId, KK_SYNC_ERROR_DATA, null);
        } else {
            for (SyncItemBase folder : folders) {
                if (null == folder) {
                    continue;
                }
                String folderType = folder.getType();
                String folderId = folder.getId();
                int index = this.findFolderIndex(folderType, folderId, -1);
                if (index < 0) {
                    folder.setLocalVer(STATUS_VOID);
                    continue;
                }
                index = this.findFolderOpIndex(folderType, folderId);
                if (index < 0) {
                    folder.setLocalVer(STATUS_SYNCED);
                } else {
                    folder.setLocalVer(STATUS_SYNCING);
                }
            }
            this.sendCallback(CB_FOLDER_LIST_STATUS, syncId, KK_SYNC_OK, folders);
        }
    }

    /**
     * Same as applyGetFolderListStatus for items, using the parent-id lookup of
     * applyGetItemStatus.
     */
    private void applyGetItemListStatus(int syncId, List<SyncFolderBase> items) {
        if (null == items) {
            this.sendCallback(CB_ITEM_LIST_STATUS, syncId, KK_SYNC_ERROR_DATA, null);
        } else {
            for (SyncFolderBase item : items) {
                if (null == item) {
                    continue;
                }
                String folderType = item.getType();
                String folderId = item.getParentId();
                String itemName = item.getId();
                HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
                if (null == folderItem) {
                    item.setVersion(STATUS_VOID);
                    continue;
                }

                if (TextUtils.isEmpty(folderId)) {
                    // get item from any folder.
                    folderId = this.findFolderOfItem(folderType, itemName);
                    if (TextUtils.isEmpty(folderId)) {
                        item.setVersion(STATUS_VOID);
                        continue;
                    }
                }
                SyncItemBundle.Builder itemBundle = folderItem.get(folderId);
                if (null == itemBundle) {
                    item.setVersion(STATUS_VOID);
                    continue;
                }

                int index = this.findItemIndex(itemBundle, itemName, -1);
                if (index < 0) {
                    item.setVersion(STATUS_VOID);
                    continue;
                }
                index = this.findItemOpIndex(folderType, folderId, itemName);
                if (index < 0) {
                    item.setVersion(STATUS_SYNCED);
                } else {
                    item.setVersion(STATUS_SYNCING);
                }
            }
            this.sendCallback(CB_ITEM_LIST_STATUS, syncId, KK_SYNC_OK, items);
        }
    }

    /**
     * Runs on the work thread after connect with postMsg true, and from finishSync with postMsg
     * false to drop unsaved sync changes. Stored bundles replace the in-memory builders only when
     * present; when storage has none, the current builders, empty after a fresh connect, stay.
     */
    private void loadData(boolean postMsg, String otherUserId) {
        long startTime = System.currentTimeMillis();
        // Merging a user into itself is turned into a plain load.
        if (TextUtils.equals(otherUserId, userId)) {
            Log.w("kksync", "merge self, ignore it !!");
            otherUserId = null;
        }
        // Local data is copied into this user's store before loading, so it loads as this user's
        // own data without going through mergeUserData and its pending ops.
        if (TextUtils.equals(LOCAL_USER_ID, otherUserId)) {
            LocalStore.copyBundles(appContext, otherUserId, userId, false);
            otherUserId = null;
        }
        SyncFolderBundle.Builder folders = this.storage.loadFolderBundle();
        if (null != folders) {
            this.folderList.clear();
            this.folderList = folders;
        }

        // load items according to folders
        this.clearFolders();
        // Every stored folder gets a bundle, an empty one when none is stored, which applyItem,
        // applyImport and the merges rely on.
        List<SyncFolderBundleEntry> folderList = this.folderList.getEntriesList();
        for (SyncFolderBundleEntry folder : folderList) {
            String folderType = folder.getParentId();
            String folderId = folder.getId();

            SyncItemBundle.Builder items = this.storage.loadItemBundle(folderType, folderId);
            if (null == items) {
                items = SyncItemBundle.newBuilder().setParentId(folderType).setId(folderId);
            }
            HashMap<String, SyncItemBundle.Builder> it = this.metadataMap.get(folderType);
            if (null == it) {
                it = new HashMap<String, SyncItemBundle.Builder>();
            }
            it.put(folderId, items);
            this.metadataMap.put(folderType, it);
        }

        // The op stores and version bundle are replaced the same way, only when storage holds
        // them.
        SyncFolderOpBundle.Builder folderOps = this.storage.loadFolderOpBundle();
        if (null != folderOps) {
            this.folderOpStore.clear();
            this.folderOpStore = folderOps;
        }
        SyncItemOpBundle.Builder itemOps = this.storage.loadItemOpBundle();
        if (null != itemOps) {
            this.itemOpStore.clear();
            this.itemOpStore = itemOps;
        }
        SyncVerBundle.Builder verOps = this.storage.loadVerBundle();
        if (null != verOps) {
            this.versionStore.clear();
            this.versionStore = verOps;
        }
        // The merge runs after the current user's data is loaded, since it merges into those
        // builders.
        if (!TextUtils.isEmpty(otherUserId)) {
            this.mergeUserData(otherUserId);
        }

        if (SyncManager.isDebug()) {
            long time = System.currentTimeMillis() - startTime;
            Log.d("kksync",
                    "load data: folder count: " + this.folderList.getEntriesCount()
                            + ", folderOpSize: " + folderOpStore.getOpsCount()
                            + ", itemOpSize: " + itemOpStore.getOpsCount()
                            + ", cost time: " + time + "ms");
        }

        if (postMsg) {
            this.sendCallback(CB_DATA_LOADED, 0, 0, null);
        }
    }

    /**
     * Replays the old user's folders and items as ops with version 0, then records each as a local
     * add op, so the next sync uploads them. The current user's other folders and items stay;
     * entries with the same keys take the old user's data.
     */
    private void mergeUserData(String oldUserId) {
        if (SyncManager.isDebug()) {
            Log.d("kksync", "loadData: before merge: folder count: " + this.folderList.getEntriesCount()
                    + ", folderOpSize: " + folderOpStore.getOpsCount()
                    + ", itemOpSize: " + itemOpStore.getOpsCount());
        }
        LocalStore localStorage = new LocalStore(this.appContext, oldUserId);
        // Resets the dirty flags so only this merge decides what is saved below; it runs again at
        // the end so a later sync starts with clear flags.
        this.clearPending();

        /**
         * * handler local folder
         */
        SyncFolderBundle.Builder localFolders = localStorage.loadFolderBundle();
        if (null != localFolders) {
            List<SyncFolderOp.Builder> folderOps = new ArrayList<SyncFolderOp.Builder>();
            for (SyncFolderBundleEntry folderInfo : localFolders.getEntriesList()) {
                if (null == folderInfo) {
                    continue;
                }
                folderOps.add(this.toFolderOp(folderInfo, OP_ADD));
                // One op per call keeps mergeFolderOps on the single type it reads from the first
                // op. Its version update asks for 0, which never exceeds a stored version, so
                // versions stay as they were.
                mergeFolderOps(folderOps);
                folderOps.clear();
                // The merge removed any pending op for this folder, so this add becomes its only
                // one.
                this.addFolderOp(folderInfo, OP_ADD);
                // * add to one folder, and must be save
                this.folderOpChanged = true;

                // load item bundle for update
                // * items should be merge to you already added folder, and the
                // items will not be clear.
                SyncItemBundle.Builder localItems = localStorage.loadItemBundle(folderInfo.getParentId(),
                        folderInfo.getId());
                if (null != localItems) {
                    List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>();
                    for (SyncItemBundleEntry itemInfo : localItems.getEntriesList()) {
                        if (null == itemInfo) {
                            continue;
                        }
                        items.add(this.toItemOp(itemInfo, folderInfo.getParentId(), folderInfo.getId(),
                                OP_ADD));
                    }
                    // The bundle exists because the folder merge or loadData created it;
                    // mergeItemOps also queues it in changedItemLists for the save loop below.
                    mergeItemOps(items);
                    for (SyncItem.Builder itemOp : items) {
                        // saveItemOp replaces any pending op for the same item.
                        this.saveItemOp(itemOp);
                        this.itemDirty = true;
                    }
                    items.clear();
                    localItems.clear();
                }
            }
            localFolders.clear();
        }
        // * save data
        if (this.folderDirty) {
            // During the merge, addFolderEntry and mergeItemOps only mark changes, so everything
            // is written here.
            storage.saveFolderBundle(folderList);
        }
        for (SyncItemBundle.Builder item : this.changedItemLists) {
            if (null == item) {
                continue;
            }
            storage.saveItemBundle(item);
        }
        if (this.folderOpChanged) {
            storage.saveFolderOpBundle(this.folderOpStore);
        }
        if (this.itemDirty) {
            storage.saveItemOpBundle(this.itemOpStore);
        }
        if (this.metadataDirty) {
            storage.saveVerBundle(this.versionStore);
        }

        this.clearPending();
        if (SyncManager.isDebug()) {
            Log.d("kksync", "loadData: after merge " + oldUserId + " : folder count: "
                    + this.folderList.getEntriesCount()
                    + ", folderOpSize: " + folderOpStore.getOpsCount()
                    + ", itemOpSize: " + itemOpStore.getOpsCount());
        }
    }

    /**
     * Runs on the work thread after disconnect and copies the given user's stored bundles into the
     * local account's files, from which a later connect can merge them.
     */
    private void copyToLocal(String otherUserId) {
        boolean success = LocalStore.copyBundles(this.appContext, otherUserId, LOCAL_USER_ID,
                false);
        if (SyncManager.isDebug()) {
            Log.d("kksync", "copy to local: " + success);
        }
    }

    /**
     * Runs for every MSG_SETUP. The cancel check comes first, so a response that arrives after
     * cancelSync is discarded, even a successful one. For SETUP_CANCEL, arg1 holds the error code
     * handed to finishSync.
     */
    private void handleSetup(int setupState, int arg1, Object arg2) {
        if (isCancelled()) {
            /**
             * * the user has called cancelSync
             */
            Log.i("kksync", "sync in doing: setup." + setupState
                    + ", restore the data");
            finishSync(KK_SYNC_ERROR_CANCELLED);
            return;
        }
        if (SETUP_FOLDER_LIST == setupState) {
            mergeFolderFromServer((JSONObject) arg2);
        } else if (SETUP_ITEM_LIST == setupState) {
            mergeItemFromServer((JSONObject) arg2);
        } else if (SETUP_SYNC == setupState) {
            this.applySyncResponse((JSONObject) arg2);
        } else if (SETUP_CANCEL == setupState) {
            this.finishSync(arg1);
        } else {
            Log.e("kksync", "unknown sync setup ... complete it !");
            this.finishSync(KK_SYNC_ERROR_DATA);
        }
    }

    /**
     * Applies one folder-type response, then requests the next type or, when all are done,
     * switches to item lists. Example with types [a,b]: postSync requests a; a's response merges
     * and requests b; b's response merges, updateNextFolder returns true and item requests begin.
     */
    private void mergeFolderFromServer(JSONObject json) {
        Log.i("kksync", "SyncId." + this.syncId +
                " update folder from server: ...");

        List<SyncFolderOp.Builder> folderOps = SyncResponseParser.parseFolderEntries(this.currentSyncFolder, json);
        if (SyncManager.isDebug()) {
            Log.d("kksync", "server new folderOpList size: " + folderOps.size());
        }
        if (!folderOps.isEmpty()) {
            if (SyncManager.isDebug()) {
                Log.d("kksync", "doing merge folder metadata: " + this.currentSyncFolder);
                Log.d("kksync", "before merge folder, folderVer: "
                        + getFolderVersion(this.currentSyncFolder)
                        + ", size: " + this.folderList.getEntriesCount());
            }
            mergeFolderOps(folderOps);
            // The op builders are cleared after merging; toFolder already copied what the folder
            // list needs.
            for (SyncFolderOp.Builder f : folderOps) {
                f.clear();
            }
            folderOps.clear();
            if (SyncManager.isDebug()) {
                Log.d("kksync", "after merge folder, folderVer: " + getFolderVersion(this.currentSyncFolder)
                        + ", size: " + this.folderList.getEntriesCount());
            }
        }
        if (updateNextFolder()) {
            this.folderItemsPending.clear();
            // The folder set is read after the merges, so folders added by the server get their
            // items fetched and removed ones are skipped.
            List<SyncFolderBundleEntry> folders = this.folderList.getEntriesList();
            for (SyncFolderBundleEntry folder : folders) {
                for (String type : this.folderNamesToSync) {
                    if (TextUtils.equals(type, folder.getParentId())) {
                        this.folderItemsPending.add(folder);
                        break;
                    }
                }
            }
            if (SyncManager.isDebug()) {
                Log.d("kksync", "doing update folder item ...");
                Log.d("kksync", "update folder list size: " + this.folderItemsPending.size());
            }
            // With no folders of the synced types, updateNextFolderItems returns true at once and
            // local changes are posted right away.
            if (updateNextFolderItems()) {
                this.postLocalChanges();
            }
        }
    }

    /**
     * currentSyncFolder holds the folder type set by updateNextFolderItems; mergeItemOps takes the
     * folder id from the first parsed op.
     */
    private void mergeItemFromServer(JSONObject json) {
        Log.i("kksync", "SyncId." + this.syncId +
                " on update folder item list from server: ...");
        List<SyncItem.Builder> itemOps = SyncResponseParser.parseItemEntries(this.currentSyncFolder, json);
        if (SyncManager.isDebug()) {
            Log.d("kksync", "server new itemOpList size: " + itemOps.size());
        }
        if (!itemOps.isEmpty()) {
            if (SyncManager.isDebug()) {
                Log.d("kksync", "doing merge item metadata: " + this.currentSyncFolder);
            }
            mergeItemOps(itemOps);
            for (SyncItem.Builder i : itemOps) {
                i.clear();
            }
            itemOps.clear();
        }
        // Each response sends the request for the next folder, so folders are fetched one at a
        // time; posting starts after the last.
        if (this.updateNextFolderItems()) {
            this.postLocalChanges();
        }
    }

    /**
     * Raises stored versions to the maxima the server reports for a batch, then sends the next
     * batch or finishes. updateFolderVersion and updateItemVersion only move a version upward.
     */
    private void applySyncResponse(JSONObject json) {
        this.pendingFolderMetadata.clear();
        this.pendingItemMetadata.clear();
        SyncResponseParser.parseSyncItems(json, this.pendingFolderMetadata,
                this.pendingItemMetadata);
        for (SyncFolderEntry.Builder es : this.pendingFolderMetadata) {
            if (updateFolderVersion(es.getId(), es.getMaxVer())) {
                this.metadataDirty = true;
            }
        }
        for (SyncItemEntry.Builder es : this.pendingItemMetadata) {
            if (updateItemVersion(es.getId(), es.getParentId(), es.getMaxVer())) {
                this.metadataDirty = true;
            }
        }
        this.pendingFolderMetadata.clear();
        this.pendingItemMetadata.clear();

        // The sync ends with KK_SYNC_OK only after the last batch has been answered.
        if (postNextData()) {
            this.finishSync(KK_SYNC_OK);
        }
    }

    /**
     * Sends all pending ops stamped with the latest known remote version of their type or folder.
     * The stores are not changed here; finishSync clears them only on success, so a failed post
     * keeps every op for the next attempt.
     */
    private void postLocalChanges() {
        if (isCancelled()) {
            /**
             * * the user has called cancelSync
             */
            Log.i("kksync", "sync in doing: setup post data, restore the data");
            finishSync(KK_SYNC_ERROR_CANCELLED);
            return;
        }

        boolean hasChanged = false;
        List<SyncFolderOp.Builder> fList = null;
        if (!folderOpStore.getOpsList().isEmpty()) {
            fList = new ArrayList<SyncFolderOp.Builder>();
            hasChanged = true;
        }
        List<SyncItem.Builder> iList = null;
        if (!itemOpStore.getOpsList().isEmpty()) {
            iList = new ArrayList<SyncItem.Builder>();
            hasChanged = true;
        }

        if (hasChanged) {
            Log.i("kksync", "SyncId." + this.syncId +
                    " doing post data to server: ...");
            // set the known remote versions on the ops
            if (null != fList) {
                // Each op is copied with ver set to its folder type's version; type "a" at version
                // 7 posts its ops with ver 7, a never-synced type with ver 0.
                for (SyncFolderOp f : folderOpStore.getOpsList()) {
                    fList.add(f.toBuilder().setVer(getFolderVersion(f.getMetadata())));
                }
            }
            if (null != iList) {
                for (SyncItem i : itemOpStore.getOpsList()) {
                    iList.add(i.toBuilder().setVer(getItemVersion(i.getMetadata(), i.getParentId())));
                }
            }

            // buildSyncBatches splits the ops into request parameter maps, sent one per round trip
            // by postNextData; a null or empty result ends the sync with KK_SYNC_ERROR_DATA.
            ArrayList<Map<String, String>> batches = SyncRequestBuilder.buildSyncBatches(
                    accountStatus.getUserId(), this.appId, this.appKey, fList, iList);
            if (null != batches && !batches.isEmpty()) {
                this.postDataParams.clear();
                this.postDataParams.addAll(batches);
                this.postNextData();
            } else {
                Log.e("kksync", "package sync params data error !");
                finishSync(KK_SYNC_ERROR_DATA);
            }
        } else {
            // no data to update
            finishSync(KK_SYNC_OK);
        }
    }

    /**
     * On success persists the merge results held in memory during the sync, deletes the files of
     * folders the server removed, clears and saves both op stores and stamps the sync time. On
     * failure reloads data from storage so unsaved merge changes are dropped. Either way it resets
     * the per-sync state, reports the result and then flushes parked requests.
     */
    private void finishSync(int error) {
        if (error == KK_SYNC_OK) {
            // to save folder and items
            if (this.folderDirty) {
                storage.saveFolderBundle(folderList);
            }
            for (SyncItemBundle.Builder itemBundle : this.changedItemLists) {
                if (null != itemBundle) {
                    storage.saveItemBundle(itemBundle);
                }
            }
            for (SyncFolderBundleEntry folder : this.removedFolders) {
                storage.deleteItemBundle(folder.getParentId(), folder.getId());
            }
            if (this.metadataDirty) {
                storage.saveVerBundle(this.versionStore);
            }
            // clear folder op and item op
            this.folderOpStore.clear();
            // Merges all finish before postLocalChanges builds its batches, and user requests stay
            // parked until the flush, so the stores hold the ops that were posted.
            this.itemOpStore.clear();
            storage.saveFolderOpBundle(this.folderOpStore);
            storage.saveItemOpBundle(this.itemOpStore);
            // to save new last time.
            accountStatus.setLastSyncTime(System.currentTimeMillis());
            storage.saveAccount(accountStatus);

            Log.i("kksync", "SyncId." + this.syncId +
                    " complete sync in time: "
                    + SyncManager.formatTime(accountStatus.getLastSyncTime()));
            if (SyncManager.isDebug()) {
                logSyncState();
            }
        } else {
            if (KK_SYNC_ERROR_CANCELLED == error) {
                Log.i("kksync", "sync complete by cancelled");
            } else {
                Log.i("kksync", "SyncId." + this.syncId +
                        " sync in error: " + error);
            }
            // sync is error, we must restore some info.
            if (this.folderDirty || this.folderOpChanged || this.itemDirty
                    || !this.changedItemLists.isEmpty() || !this.removedFolders.isEmpty()) {
                // reload the saved data over the memory.
                loadData(false, null);
            }
            // loadData(false) already reloads a stored version bundle; this block also covers a
            // run where only versions changed, and without a stored bundle it starts over from an
            // empty one.
            if (this.metadataDirty) {
                SyncVerBundle.Builder verOps = this.storage.loadVerBundle();
                if (null != verOps) {
                    this.versionStore.clear();
                    this.versionStore = verOps;
                } else {
                    // can't restore the version opstore, we can only reset
                    // all.
                    this.versionStore.clear();
                    this.versionStore = SyncVerBundle.newBuilder();
                }
            }
        }
        // * clear folder info for this update
        clearPending();

        // Saved before the reset so the finish callback can report it.
        int oldSyncId = syncId;
        syncId = 0;
        cancelled.set(false);
        currentSyncFolder = null;
        // Reset last, which ends isSyncing; requests made after this go straight to the work
        // thread.
        syncState.set(SETUP_NONE);

        this.sendCallback(CB_SYNC_FINISHED, oldSyncId, error, null);
        this.sendCallback(CB_FLUSH_QUEUE, 0, 0, null);
    }

    /**
     * The URL decides which stage answered; responses for other URLs are ignored.
     */
    @Override
    public void onResponse(String url, Object response) {
        String tag = SyncRequestBuilder.classifyUrl(url);
        if (SyncApiConfig.ACTION_GET_LIST.equals(tag)) {
            onGetListResponse((JSONObject) response);
        } else if (SyncApiConfig.ACTION_SYNC.equals(tag)) {
            onSyncResponse((JSONObject) response);
        }
    }

    private void onGetListResponse(JSONObject data) {
        if (isCancelled()) {
            // syncState still holds the stage of the request that just returned, since the next
            // request has not been sent yet.
            String phase = syncState.get() == SETUP_FOLDER_LIST ? "update folder folder list"
                    : "update item list";
            Log.i("kksync", "sync in doing: " + phase + " has been cancel, restore the data");
            sendSetupMessage(SETUP_CANCEL, KK_SYNC_ERROR_CANCELLED, null);
            return;
        }

        if (SyncManager.isDebug()) {
            Log.d("kksync", "onGetListResponse: " + data.toString());
        }

        int status = SyncResponseParser.getStatus(data);
        // The server status itself becomes the error code listeners receive, so it can be any
        // value other than 200, unlike the negative KK_SYNC_ERROR_* codes.
        if (SERVER_STATUS_OK != status) {
            // error in list.do
            Log.e("kksync", "list.do api error: " + status + ", msg: "
                    + SyncResponseParser.getMessage(data));
            sendSetupMessage(SETUP_CANCEL, status, null);
        } else {
            // response success, package response data to handle.
            if (SETUP_FOLDER_LIST == this.syncState.get()) {
                // The list URL serves both stages, so the current syncState picks where this data
                // goes.
                sendSetupMessage(SETUP_FOLDER_LIST, KK_SYNC_OK, data);
            } else {
                sendSetupMessage(SETUP_ITEM_LIST, KK_SYNC_OK, data);
            }
        }
    }

    private void onSyncResponse(JSONObject data) {
        if (isCancelled()) {
            Log.i("kksync", "sync in doing: post local data has been cancel, restore the data");
            sendSetupMessage(SETUP_CANCEL, KK_SYNC_ERROR_CANCELLED, null);
            return;
        }

        Log.i("kksync", "SyncId." + this.syncId +
                " on get sync response: ...");
        if (SyncManager.isDebug()) {
            Log.d("kksync", "onSyncResponse: " + data.toString());
        }

        int status = SyncResponseParser.getStatus(data);
        if (SERVER_STATUS_OK != status) {
            // error in sync.do
            Log.e("kksync", "sync.do api error: " + status + ", msg: "
                    + SyncResponseParser.getMessage(data));
            sendSetupMessage(SETUP_CANCEL, status, null);
        } else {
            sendSetupMessage(SETUP_SYNC, KK_SYNC_OK, data);
        }
    }

    @Override
    public void onOtherResponse(String url, Object response) {
        // do nothing
    }

    @Override
    public void onError(String url, VolleyError error) {
        // On cancel this ends the sync right here instead of through a MSG_SETUP message.
        if (isCancelled()) {
            /**
             * * the user has called cancelSync
             */
            Log.i("kksync", "sync in doing network request has been cancel, restore the data");
            finishSync(KK_SYNC_ERROR_CANCELLED);
            return;
        }

        // The URL is logged only in debug mode.
        Log.e("kksync", "request: " + (isDebug() ? url : null)
                + ", error: " + error.toString());
        int rawErrorCode = KK_SYNC_ERROR_DATA;
        // Timeout, no connection, server and network errors map to -800 to -803. Any other error keeps KK_SYNC_ERROR_DATA.
        if (error instanceof TimeoutError) {
            rawErrorCode = -800;
        } else if (error instanceof NoConnectionError) {
            rawErrorCode = -801;
        } else if (error instanceof ServerError) {
            rawErrorCode = -802;
        } else if (error instanceof NetworkError) {
            rawErrorCode = -803;
        }

        // Errors on URLs of neither stage are not turned into a setup message.
        String tag = SyncRequestBuilder.classifyUrl(url);
        if (SyncApiConfig.ACTION_GET_LIST.equals(tag)) {
            this.onGetListError(rawErrorCode);
        } else if (SyncApiConfig.ACTION_SYNC.equals(tag)) {
            this.onSyncError(rawErrorCode);
        }
    }

    private void onGetListError(int errorCode) {
        Log.e("kksync", "sync setup." + syncState
                + ": get list error: " + errorCode);
        sendSetupMessage(SETUP_CANCEL, errorCode, null);
    }

    private void onSyncError(int errorCode) {
        Log.e("kksync", "sync setup." + syncState
                + ": post data error: " + errorCode);
        sendSetupMessage(SETUP_CANCEL, errorCode, null);
    }

    /**
     * Linear scan matching type and id; a negative totalSize scans the whole list, a non-negative
     * one only that prefix. Returns -1 when absent.
     */
    private int findFolderIndex(String folderType, String folderId, int totalSize) {
        List<SyncFolderBundleEntry> folders = this.folderList.getEntriesList();
        if (totalSize < 0) {
            totalSize = folders.size();
        }
        for (int i = 0; i < totalSize; i++) {
            SyncFolderBundleEntry folder = folders.get(i);
            if (null == folder) {
                continue;
            }
            if (TextUtils.equals(folderType, folder.getParentId())
                    && TextUtils.equals(folderId, folder.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan for items by id within one bundle, with the same prefix rule.
     */
    private int findItemIndex(SyncItemBundle.Builder items, String itemName, int totalSize) {
        List<SyncItemBundleEntry> foldItems = items.getEntriesList();
        if (totalSize < 0) {
            totalSize = foldItems.size();
        }
        for (int i = 0; i < totalSize; i++) {
            SyncItemBundleEntry item = foldItems.get(i);
            if (null == item) {
                continue;
            }
            if (TextUtils.equals(itemName, item.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the id of the first bundle, in HashMap iteration order, that holds the item, or null
     * when the type is unknown or no bundle holds it.
     */
    private String findFolderOfItem(String folderType, String itemName) {
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
        if (null != folderItem) {
            Iterator<Map.Entry<String, SyncItemBundle.Builder>> entries = folderItem.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, SyncItemBundle.Builder> entry = entries.next();
                SyncItemBundle.Builder items = entry.getValue();
                for (SyncItemBundleEntry item : items.getEntriesList()) {
                    if (TextUtils.equals(item.getId(), itemName)) {
                        return entry.getValue().getId();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches folder ops by type, kept in the op's metadata field, and folder id; saveFolderOp
     * removes an earlier op before adding, so at most one op per folder is found.
     */
    private int findFolderOpIndex(String folderType, String folderId) {
        List<SyncFolderOp> opList = this.folderOpStore.getOpsList();
        for (int i = 0; i < opList.size(); i++) {
            SyncFolderOp op = opList.get(i);
            if (null == op) {
                continue;
            }
            if (TextUtils.equals(folderType, op.getMetadata())
                    && TextUtils.equals(folderId, op.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Matches by type, folder id and item id; saveItemOp keeps at most one op per key.
     */
    private int findItemOpIndex(String folderType, String folderId, String itemName) {
        List<SyncItem> opList = this.itemOpStore.getOpsList();
        for (int i = 0; i < opList.size(); i++) {
            SyncItem op = opList.get(i);
            if (null == op) {
                continue;
            }
            if (TextUtils.equals(folderType, op.getMetadata())
                    && TextUtils.equals(folderId, op.getParentId())
                    && TextUtils.equals(itemName, op.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns 0 for a type without a version entry, the same value a never-synced type has.
     */
    private int getFolderVersion(String folderType) {
        List<SyncFolderEntry> folderVers = this.versionStore.getFoldersList();
        for (SyncFolderEntry folderVer : folderVers) {
            if (TextUtils.equals(folderType, folderVer.getId())) {
                return folderVer.getMaxVer();
            }
        }

        return 0;
    }

    /**
     * Versions are kept per folder, keyed by type and folder id; 0 when absent.
     */
    private int getItemVersion(String folderType, String folderId) {
        List<SyncItemEntry> itemVers = this.versionStore.getItemsList();
        for (SyncItemEntry itemVer : itemVers) {
            if (TextUtils.equals(folderType, itemVer.getId())
                    && TextUtils.equals(folderId, itemVer.getParentId())) {
                return itemVer.getMaxVer();
            }
        }

        return 0;
    }

    /**
     * Raises an existing entry only when the new version is higher, and returns whether it did; a
     * missing entry is not added here. Example: stored 5, new 7 gives 7 and true; new 3 or 5 gives
     * false. addFolderEntry creates the entries at 0 beforehand.
     */
    private boolean updateFolderVersion(String folderType, int version) {
        List<SyncFolderEntry> temps = this.versionStore.getFoldersList();
        for (int i = 0; i < temps.size(); i++) {
            SyncFolderEntry es = temps.get(i);
            // version compare
            if (TextUtils.equals(folderType, es.getId()) && version > es.getMaxVer()) {
                es = SyncFolderEntry.newBuilder().setId(folderType).setMaxVer(version).build();
                this.versionStore.setFolders(i, es);
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule per folder, keyed by type and folder id.
     */
    private boolean updateItemVersion(String folderType, String folderId, int version) {
        List<SyncItemEntry> temps = versionStore.getItemsList();
        for (int i = 0; i < temps.size(); i++) {
            SyncItemEntry es = temps.get(i);
            // version compare
            if (TextUtils.equals(folderType, es.getId())
                    && TextUtils.equals(folderId, es.getParentId()) && version > es.getMaxVer()) {
                es = SyncItemEntry.newBuilder().setId(folderType).setParentId(folderId)
                        .setMaxVer(version).build();
                this.versionStore.setItems(i, es);
                return true;
            }
        }
        return false;
    }

    private SyncAccount.Builder createAccount(String userId) {
        SyncAccount.Builder account = SyncAccount.newBuilder();
        account.setUserId(userId).setLastSyncTime(0L);
        return account;
    }

    /**
     * Drops every queued message of both handlers except MSG_COPY_TO_LOCAL, then clears the ids,
     * the scratch state and requests parked during a sync.
     */
    private void resetState() {
        for (int msg : WORK_MSG_CODES) {
            this.workHandler.removeMessages(msg);
        }
        for (int msg : CALLBACK_MSG_CODES) {
            this.callbackHandler.removeMessages(msg);
        }

        clearPending();

        syncId = 0;
        dataBundleLoadId = 0;
        cancelled.set(false);
        syncState.set(SETUP_NONE);
        this.pendingFolderMetadata.clear();
        this.pendingItemMetadata.clear();
        this.pendingMessages.clear();
    }

    /**
     * Clears only per-sync scratch state: pending names and folders, batches, dirty flags and
     * change lists. Loaded data, op stores and versions stay.
     */
    private void clearPending() {
        this.folderNamesToSync.clear();
        this.folderNamesPending.clear();
        this.folderItemsPending.clear();
        this.postDataParams.clear();
        this.folderDirty = false;
        this.folderOpChanged = false;
        this.itemDirty = false;
        this.metadataDirty = false;
        this.changedItemLists.clear();
        this.removedFolders.clear();
    }

    /**
     * Stamps the op with the current time and copies type, id and data from the entry.
     */
    private void addFolderOp(SyncFolderBundleEntryOrBuilder folderInfo, int opType) {
        SyncFolderOp.Builder op = SyncFolderOp.newBuilder().setMetadata(folderInfo.getParentId()).setId(folderInfo.getId())
                .setOp(opType).setUtime(System.currentTimeMillis())
                .setData(folderInfo.getData());
        this.saveFolderOp(op);
    }

    /**
     * Example: a folder of a type at version 0 gets an add op, then a remove; the add is removed
     * here and the delete dropped, so nothing is pending. At version 3 the delete replaces the add
     * and is posted on the next sync.
     */
    private void saveFolderOp(SyncFolderOp.Builder op) {
        // replace the pending op of the same folder.
        int index = this.findFolderOpIndex(op.getMetadata(), op.getId());
        if (index >= 0) {
            folderOpStore.removeOps(index);
        }
        int rawFolderVer = this.getFolderVersion(op.getMetadata());
        // a delete is only kept when the folder type has a remote version.
        if (OP_DELETE != op.getOp() || rawFolderVer > 0) {
            folderOpStore.addOps(op);
        }
    }

    private void addItemOp(String folderType, String folderId, SyncItemBundleEntryOrBuilder itemInfo,
            int opType) {
        SyncItem.Builder op = SyncItem.newBuilder().setMetadata(folderType).setParentId(folderId)
                .setId(itemInfo.getId()).setOp(opType)
                .setUtime(System.currentTimeMillis()).setData(itemInfo.getData());
        this.saveItemOp(op);
    }

    /**
     * Same rule as saveFolderOp, keyed by type, folder and item id and checked against the
     * folder's item version.
     */
    private void saveItemOp(SyncItem.Builder op) {
        // replace the pending op of the same item.
        int index = this
                .findItemOpIndex(op.getMetadata(), op.getParentId(), op.getId());
        if (index >= 0) {
            itemOpStore.removeOps(index);
        }
        int rawItemVer = this.getItemVersion(op.getMetadata(), op.getParentId());
        // a delete is only kept when the folder has a remote item version.
        if (OP_DELETE != op.getOp() || rawItemVer > 0) {
            itemOpStore.addOps(op);
        }
    }

    /**
     * Gives a new folder an empty item bundle and adds the type and folder version entries at 0
     * when missing, so later version updates have an entry to raise. The bundle replaces any
     * existing one under that key, and the callers here use it only for folders just added to
     * folderList. markDirty true defers saving to the end of a sync; false saves the bundle and
     * versions now.
     */
    private void addFolderEntry(String folderType, String folderId, boolean markDirty) {
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
        if (null == folderItem) {
            folderItem = new HashMap<String, SyncItemBundle.Builder>();
            this.metadataMap.put(folderType, folderItem);
        }
        SyncItemBundle.Builder itemEntry = SyncItemBundle.newBuilder().setParentId(folderType).setId(folderId);
        folderItem.put(folderId, itemEntry);
        if (markDirty) {
            if (!this.changedItemLists.contains(itemEntry)) {
                this.changedItemLists.add(itemEntry);
            }
        } else {
            storage.saveItemBundle(itemEntry);
        }

        boolean handled = false;
        // to add meta entry ---- folder
        List<SyncFolderEntry> folderMetaData = this.versionStore.getFoldersList();
        // Here "deleted" means no version entry exists yet.
        boolean deleted = true;
        for (SyncFolderEntry metadata : folderMetaData) {
            if (TextUtils.equals(folderType, metadata.getId())) {
                deleted = false;
                break;
            }
        }
        if (deleted) {
            SyncFolderEntry.Builder meta = SyncFolderEntry.newBuilder().setId(folderType).setMaxVer(0);
            versionStore.addFolders(meta);

            handled = true;
        }
        // to add meta entries ---- item
        List<SyncItemEntry> itemMetaData = this.versionStore.getItemsList();
        deleted = true;
        for (SyncItemEntry metadata : itemMetaData) {
            if (TextUtils.equals(folderType, metadata.getId())
                    && TextUtils.equals(folderId, metadata.getParentId())) {
                deleted = false;
                break;
            }
        }
        if (deleted) {
            SyncItemEntry.Builder meta = SyncItemEntry.newBuilder().setId(folderType).setParentId(folderId)
                    .setMaxVer(0);
            versionStore.addItems(meta);

            handled = true;
        }

        if (handled) {
            if (markDirty) {
                metadataDirty = true;
            } else {
                // * save meta info
                this.storage.saveVerBundle(this.versionStore);
            }
        }
    }

    /**
     * Drops the folder's item bundle from memory and records a delete op per item. During a sync,
     * markDirty defers the file delete to finishSync through removedFolders; otherwise the file is
     * deleted and the op store saved now. A folder without a bundle in metadataMap produces no
     * item ops.
     */
    private void removeFolderEntry(String folderType, String folderId, boolean markDirty) {
        SyncItemBundle.Builder deletedBundle = null;
        HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
        if (null != folderItem) {
            deletedBundle = folderItem.remove(folderId);
        }
        if (null != deletedBundle) {
            // * add a delete op for each item of the folder
            List<SyncItemBundleEntry> itemInfos = deletedBundle.getEntriesList();
            for (SyncItemBundleEntry itemInfo : itemInfos) {
                this.addItemOp(folderType, folderId, itemInfo, OP_DELETE);
            }
            // * clear the deleted data from memory.
            deletedBundle.clear();

            if (markDirty) {
                SyncFolderBundleEntry deletedFolder = SyncFolderBundleEntry.newBuilder().setParentId(folderType)
                        .setId(folderId).build();
                this.removedFolders.add(deletedFolder);
                this.itemDirty = true;
            } else {
                // * delete and save item op info
                storage.deleteItemBundle(folderType, folderId);
                storage.saveItemOpBundle(this.itemOpStore);
            }
        }
    }

    /**
     * request the next folder list, if the pending folder list is not empty
     * 
     * @return if empty is true
     */
    private boolean updateNextFolder() {
        // Returns true, sending nothing, once every type has been requested; otherwise the request
        // carries the type's stored folder version.
        boolean isEmpty = false;
        if (this.folderNamesPending.isEmpty()) {
            Log.i("kksync", "complete update all folder list ... ");
            isEmpty = true;
        } else {
            // update next folder now
            this.currentSyncFolder = this.folderNamesPending.remove(0);
            if (SyncManager.isDebug()) {
                Log.d("kksync", "doing update folder: " + this.currentSyncFolder);
            }
            this.syncState.set(SETUP_FOLDER_LIST);
            int folderVer = this.getFolderVersion(this.currentSyncFolder);
            // * update sync folder ItemBundle list
            Map<String, String> param = SyncRequestBuilder.buildSignedParams(
                    accountStatus.getUserId(), this.appId, this.appKey,
                    this.currentSyncFolder, accountStatus.getUserId(), folderVer);

            String url = SyncRequestBuilder.getListUrl();
            SyncNetwork.getInstance(appContext).send(url, param, true, true);
        }
        return isEmpty;
    }

    /**
     * Takes folders one at a time; currentSyncFolder switches to the folder's type, and the
     * request carries the item metadata from toItemMetadata, the folder id and that folder's
     * stored item version.
     */
    private boolean updateNextFolderItems() {
        boolean done = false;
        if (this.folderItemsPending.isEmpty()) {
            Log.i("kksync", "complete update all folder item list ... ");
            done = true;
        } else {
            SyncFolderBundleEntry folder = this.folderItemsPending.remove(0);
            if (SyncManager.isDebug()) {
                Log.d("kksync", "doing update folder: " + folder.toString());
            } else {
                Log.i("kksync", "doing update folder: " + folder.getId());
            }
            this.syncState.set(SETUP_ITEM_LIST);
            this.currentSyncFolder = folder.getParentId();
            Map<String, String> param = SyncRequestBuilder.buildSignedParams(
                    accountStatus.getUserId(), this.appId, this.appKey,
                    SyncRequestBuilder.toItemMetadata(this.currentSyncFolder),
                    folder.getId(),
                    this.getItemVersion(this.currentSyncFolder, folder.getId()));

            String url = SyncRequestBuilder.getListUrl();
            SyncNetwork.getInstance(this.appContext).send(url, param, true, true);
        }
        return done;
    }

    /**
     * Returns true only when no batch is left, with nothing sent. A null batch ends the sync with
     * KK_SYNC_ERROR_DATA and returns false.
     */
    private boolean postNextData() {
        boolean done = false;
        if (this.postDataParams.isEmpty()) {
            Log.i("kksync", "complete update all post data ... ");
            done = true;
        } else {
            Map<String, String> param = this.postDataParams.remove(0);

            Log.i("kksync", "post data leave data list size: " + this.postDataParams.size());
            if (null == param) {
                Log.e("kksync", "post data params is null !");
                this.finishSync(KK_SYNC_ERROR_DATA);
            } else {
                this.syncState.set(SETUP_SYNC);
                String url = SyncRequestBuilder.getSyncUrl();
                SyncNetwork.getInstance(appContext).send(url, param, true, true, SyncRequestBuilder.TIMEOUT_MS, 2);
            }
        }
        return done;
    }

    /**
     * Applies folder ops of one type, the type of the first op. Each op first drops any local
     * pending op for that folder, so the incoming op wins. An add replaces or appends the folder;
     * a delete removes it with its items, with saving deferred. The highest ver is then offered to
     * updateFolderVersion: ops with ver 4 and 9 over a stored 6 raise it to 9.
     */
    private void mergeFolderOps(List<SyncFolderOp.Builder> folderOps) {
        int maxVer = 0;
        if (null != folderOps && !folderOps.isEmpty()) {
            String folderType = folderOps.get(0).getMetadata();
            for (SyncFolderOp.Builder folderOp : folderOps) {
                if (SyncManager.isDebug()) {
                    Log.d("kksync", "merge folderOp: " + folderOp.getId()
                            + ", ver: " + folderOp.getVer());
                }
                String folderId = folderOp.getId();
                // drop the pending local op of this folder.
                int index = this.findFolderOpIndex(folderType, folderId);
                if (index >= 0) {
                    folderOpStore.removeOps(index);
                    this.folderOpChanged = true;
                }

                index = this.findFolderIndex(folderType, folderId, -1);
                if (folderOp.getOp() == OP_ADD) {
                    if (index >= 0) {
                        folderList.setEntries(index, toFolder(folderOp));
                    } else {
                        folderList.addEntries(toFolder(folderOp));
                        this.addFolderEntry(folderType, folderId, true);
                    }
                    this.folderDirty = true;
                } else {
                    if (index >= 0) {
                        folderList.removeEntries(index);
                        this.removeFolderEntry(folderType, folderId, true);
                        this.folderDirty = true;
                    }
                }
                // Tracks the highest ver across all ops, in any order.
                maxVer = folderOp.getVer() > maxVer ? folderOp.getVer() : maxVer;
            }
            if (this.updateFolderVersion(folderType, maxVer)) {
                this.metadataDirty = true;
            }
        }
    }

    /**
     * Applies item ops of the one folder named by the first op; when its type or bundle is
     * missing, the ops are ignored. As in mergeFolderOps, an incoming op replaces a local pending
     * one for the same item, and the highest ver is offered to updateItemVersion.
     */
    private void mergeItemOps(List<SyncItem.Builder> itemOps) {
        if (null != itemOps && !itemOps.isEmpty()) {
            String folderType = itemOps.get(0).getMetadata();
            String folderId = itemOps.get(0).getParentId();
            HashMap<String, SyncItemBundle.Builder> folderItem = this.metadataMap.get(folderType);
            if (null == folderItem) {
                return;
            }
            SyncItemBundle.Builder folderItems = folderItem.get(folderId);
            if (null == folderItems) {
                return;
            }

            if (SyncManager.isDebug()) {
                Log.d("kksync", "before merge item ver: "
                        + getItemVersion(folderType, folderId)
                        + ", size: " + versionStore.getItemsCount());
            }
            int maxVer = 0;
            // merge the item ops from the server.
            for (SyncItem.Builder itemOp : itemOps) {
                if (SyncManager.isDebug()) {
                    Log.d("kksync", "merge itemOp: " + itemOp.getId()
                            + ", ver: " + itemOp.getVer());
                }
                String itemName = itemOp.getId();
                // drop the pending local op of this item.
                int index = this.findItemOpIndex(folderType, folderId, itemName);
                if (index >= 0) {
                    itemOpStore.removeOps(index);
                    itemDirty = true;
                }

                index = this.findItemIndex(folderItems, itemName, -1);
                if (itemOp.getOp() == OP_ADD) {
                    if (index >= 0) {
                        folderItems.setEntries(index, toItem(itemOp));
                    } else {
                        folderItems.addEntries(toItem(itemOp));
                    }
                } else {
                    if (index >= 0) {
                        folderItems.removeEntries(index);
                    }
                }
                maxVer = itemOp.getVer() > maxVer ? itemOp.getVer() : maxVer;
            }
            // save folder items
            if (!this.changedItemLists.contains(folderItems)) {
                this.changedItemLists.add(folderItems);
            }
            // save version
            if (this.updateItemVersion(folderType, folderId, maxVer)) {
                this.metadataDirty = true;
            }

            if (SyncManager.isDebug()) {
                Log.d("kksync", "after merge item ver: " + getItemVersion(folderType, folderId)
                        + ", size: " + versionStore.getItemsCount());
            }
        }
    }

    private SyncFolderBundleEntry.Builder toFolder(SyncFolderOp.Builder from) {
        SyncFolderBundleEntry.Builder to = SyncFolderBundleEntry.newBuilder().setParentId(from.getMetadata()).setId(from.getId())
                .setData(from.getData());
        return to;
    }

    /**
     * Ops built from local entries carry ver 0 and the current time.
     */
    private SyncFolderOp.Builder toFolderOp(SyncFolderBundleEntry from, int opType) {
        SyncFolderOp.Builder to = SyncFolderOp.newBuilder().setMetadata(from.getParentId()).setId(from.getId())
                .setData(from.getData()).setOp(opType).setVer(0)
                .setUtime(System.currentTimeMillis());
        return to;
    }

    private SyncItemBundleEntry.Builder toItem(SyncItem.Builder from) {
        SyncItemBundleEntry.Builder to = SyncItemBundleEntry.newBuilder().setId(from.getId()).setData(from.getData());
        return to;
    }

    /**
     * Same for items, with the folder type and id given by the caller.
     */
    private SyncItem.Builder toItemOp(SyncItemBundleEntry from, String folderType, String folderId, int opType) {
        SyncItem.Builder to = SyncItem.newBuilder().setMetadata(folderType).setId(from.getId())
                .setParentId(folderId).setData(from.getData()).setOp(opType)
                .setVer(0).setUtime(System.currentTimeMillis());
        return to;
    }

    /**
     * Clears each bundle builder too, not just the maps, so a builder still referenced elsewhere,
     * such as in changedItemLists, is emptied as well.
     */
    private void clearFolders() {
        Iterator<HashMap.Entry<String, HashMap<String, SyncItemBundle.Builder>>> entries = this.metadataMap
                .entrySet().iterator();
        // clear all pre-image item.
        while (entries.hasNext()) {
            Map.Entry<String, HashMap<String, SyncItemBundle.Builder>> entry = entries.next();
            Iterator<HashMap.Entry<String, SyncItemBundle.Builder>> entriesItem = entry.getValue().entrySet()
                    .iterator();
            // clear item images
            while (entriesItem.hasNext()) {
                Map.Entry<String, SyncItemBundle.Builder> entryItem = entriesItem.next();
                entryItem.getValue().clear();
            }
            entry.getValue().clear();
        }
        metadataMap.clear();
    }

    /**
     * arg1 carries the sync id and arg2 the result code, matching the listener arguments.
     */
    private void sendCallback(int callbackMsg, int syncId, int arg2, Object obj) {
        Message msg = this.callbackHandler.obtainMessage(callbackMsg, syncId, arg2, obj);
        this.callbackHandler.sendMessage(msg);
    }

    /**
     * The state is set before the message is queued, so isSyncing and the next response see the
     * new stage at once.
     */
    private void sendSetupMessage(int setupState, int errorCode, Object data) {
        this.syncState.set(setupState);

        Message setup = this.workHandler.obtainMessage(MSG_SETUP, setupState, errorCode, data);
        this.workHandler.sendMessage(setup);
    }

    private boolean isCancelled() {
        return this.cancelled.get();
    }

    private String getLastUserId() {
        return prefs != null ? prefs.getString(KEY_LAST_USER_ID, null) : null;
    }

    private String getLastOnlineUserId() {
        return prefs != null ? prefs.getString(KEY_LAST_ONLINE_USER_ID, null) : null;
    }

    private void saveLastUserId(String userId) {
        if (prefs != null) {
            // commit writes synchronously, so the id is stored before connect goes on.
            prefs.edit().putString(KEY_LAST_USER_ID, userId).commit();
        }
    }

    private void saveLastOnlineUserId(String userId) {
        if (prefs != null) {
            prefs.edit().putString(KEY_LAST_ONLINE_USER_ID, userId).commit();
        }
    }

    private Context appContext;
    private SharedPreferences prefs;
    private LocalStore storage; // data access layer

    private boolean connected;
    private String userId;
    private String appId;
    private String appKey;
    private SyncAccount.Builder accountStatus;

    private SyncEntityFactory dataDecoder;

    private SyncFolderBundle.Builder folderList; // folderList
    /**
     * Keyed by folder type, then folder id; holds one item bundle for each folder in folderList.
     */
    private HashMap<String, HashMap<String, SyncItemBundle.Builder>> metadataMap; // ItemBundle
    /**
     * Holds at most one pending op per folder until a successful sync clears it.
     */
    private SyncFolderOpBundle.Builder folderOpStore; // local changed folder Store
    private SyncItemOpBundle.Builder itemOpStore; // local changed item Store
    /**
     * Per-type folder versions and per-folder item versions.
     */
    private SyncVerBundle.Builder versionStore; // remote version info

    private HandlerThread syncThread; // thread to handle everything.
    private int syncId; // current sync id
    /**
     * Nonzero from loadDataBundle until CB_DATA_LOADED is handled.
     */
    private int dataBundleLoadId;
    private AtomicBoolean cancelled; // for cancel sync
    private AtomicInteger syncState; // sync status, see SETUP_*

    /**
     * The folder type of the list request in flight.
     */
    private String currentSyncFolder;
    /**
     * All types of the running sync, used to pick folders for the item stage.
     */
    private ArrayList<String> folderNamesToSync;
    /**
     * Types still waiting for a folder-list request.
     */
    private ArrayList<String> folderNamesPending;
    /**
     * Folders still waiting for an item-list request.
     */
    private ArrayList<SyncFolderBundleEntry> folderItemsPending;
    /**
     * Request parameter maps still waiting to be posted.
     */
    private ArrayList<Map<String, String>> postDataParams;

    // below varible for merge response
    private boolean folderDirty; // folder has change, and must be saved.
    /**
     * Set when a merge changed the item op store or item bundles.
     */
    private boolean itemDirty;
    /**
     * Set when versionStore changed and must be saved or rolled back.
     */
    private boolean metadataDirty;
    /**
     * Set when a merge changed the folder op store.
     */
    private boolean folderOpChanged;
    private ArrayList<SyncItemBundle.Builder> changedItemLists; // merge metadata to local
                                                    // file
    private ArrayList<SyncFolderBundleEntry> removedFolders;
    /**
     * Scratch lists filled by parseSyncItems and emptied after each sync response.
     */
    private ArrayList<SyncFolderEntry.Builder> pendingFolderMetadata;
    private ArrayList<SyncItemEntry.Builder> pendingItemMetadata;

    /**
     * Requests parked during a sync, resent in order by CB_FLUSH_QUEUE.
     */
    private ArrayList<Message> pendingMessages;
    private ArrayList<SyncListener> listeners;

    /**
     * One shared formatter and Date; formatTime sets the Date's time before each format.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static Date d = new Date();

    public static String formatTime(long time) {
        SyncManager.d.setTime(time);
        return SyncManager.sdf.format(SyncManager.d);
    }

    /**
     * Logs every folder version and every item version held in versionStore.
     */
    private void logSyncState() {
        List<SyncFolderEntry> folderMetadata = this.versionStore.getFoldersList();
        for (SyncFolderEntry metadata : folderMetadata) {
            Log.d("kksync", "folder metadata: " + metadata.getId()
                    + ", ver: " + metadata.getMaxVer());
        }

        List<SyncItemEntry> itemMetadata = this.versionStore.getItemsList();
        for (SyncItemEntry metadata : itemMetadata) {
            Log.d("kksync", "item parentId: " + metadata.getParentId()
                    + ", ver: " + metadata.getMaxVer());
        }
    }

    /**
     * Filled by postItem: the item's folder type and folder id, and the id of the item being
     * replaced, or null.
     */
    private class ItemRequest {
        public String folderType;
        public String folderId;
        public String originItemId;
        public SyncItemBundleEntry.Builder item;
    }

    /**
     * Queues a data load and then always throws.
     */
    public void triggerLoadCrash() throws RuntimeException {
        loadDataBundle(null);
        throw new RuntimeException(
                "Warning: testLoadCrash() is just for test, you should not call it !");
    }

    /**
     * Saves every bundle, empties each type's folder map so metadataMap keeps the types but no
     * bundles, saves both op stores and the account, then always throws.
     */
    public void triggerSaveCrash() throws RuntimeException {
        this.storage.saveFolderBundle(this.folderList);
        for (HashMap.Entry<String, HashMap<String, SyncItemBundle.Builder>> entry : metadataMap.entrySet()) {
            for (HashMap.Entry<String, SyncItemBundle.Builder> folderEntry : entry.getValue().entrySet()) {
                this.storage.saveItemBundle(folderEntry.getValue());
            }
            entry.getValue().clear();
        }
        this.storage.saveFolderOpBundle(this.folderOpStore);
        this.storage.saveItemOpBundle(this.itemOpStore);
        this.storage.saveAccount(this.accountStatus);
        throw new RuntimeException(
                "Warning: testSaveCrash() is just for test, you should not call it !");
    }

    /**
     * Deletes this user's files, releases in-memory data and queued messages, and creates a fresh
     * account with sync time 0 without saving it; connected stays true, then it throws.
     */
    public void triggerCleanAllDataCrash() throws RuntimeException {
        this.storage.clearFiles();
        this.releaseData();
        this.accountStatus = this.createAccount(this.userId);
        Log.d("kksync", "user: " + this.userId
                + " all data clean, gen new account status !");
        throw new RuntimeException(
                "Warning: testCleanAllDataCrash() is just for test, you should not call it !");
    }

    /**
     * Sets the flag and logs it, then always throws, so callers catch the exception to go on; the
     * flag stays set.
     */
    public static void setDebugSwitch(boolean onOff) throws RuntimeException {
        SyncManager.debugEnabled = onOff;
        Log.d("kksync", "set debug switch to: " + onOff);
        throw new RuntimeException("Warning: testSetDebugCrash() is just for test, you should not"
                + " call it !");
    }
}
