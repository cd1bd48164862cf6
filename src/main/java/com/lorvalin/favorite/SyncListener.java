/*
 * Each method reports one kind of sync operation, tagged with the id the caller passed so several
 * outstanding requests can be told apart; SyncCallback supplies empty bodies for all of them.
 */
package com.lorvalin.favorite;

import com.lorvalin.sync.model.SyncFolderBase;
import com.lorvalin.sync.model.SyncItemBase;

import java.util.HashMap;
import java.util.List;

/**
 * Results of SyncManager's calls, delivered on the thread that created the manager. The first
 * argument is the id the call was given (or the load id), the second the result: 0 or an error code.
 */
public interface SyncListener {
    /**
     * Unlike the others it carries no error code, only the load id.
     */
    void onDataBundleLoaded(int loadId);

    void onFolderAdded(int syncId, int error);

    void onFolderRemoved(int syncId, int error);

    void onItemAdded(int syncId, int error);

    void onItemRemoved(int syncId, int error);

    void onFolderListLoaded(int syncId, int error, List<SyncItemBase> folders);

    /** Items by folder id. */
    void onItemListLoaded(int syncId, int error, HashMap<String, List<SyncFolderBase>> items);

    void onFolderCountLoaded(int syncId, int error, int count);

    void onFolderItemCountLoaded(int syncId, int error, int count);

    void onItemCountLoaded(int syncId, int error, int count);

    /** status: 0 unknown, 1 changed since the last sync, 2 synced. */
    void onFolderStatusLoaded(int syncId, int error, int status);

    /**
     * Uses the same status values as onFolderStatusLoaded.
     */
    void onItemStatusLoaded(int syncId, int error, int status);

    /** The same folders, each with its status as its local version. */
    void onFolderListStatusLoaded(int syncId, int error, List<SyncItemBase> folders);

    /** The same items, each with its status as its version. */
    void onItemListStatusLoaded(int syncId, int error, List<SyncFolderBase> items);

    void onImportDone(int syncId, int error);

    /**
     * Reports the end of a sync run, as onImportDone reports the end of an import.
     */
    void onSyncFinished(int syncId, int error);
}
