/*
 * Gives every SyncListener callback an empty body, so a listener subclasses this and overrides
 * only the results it needs while the rest are dropped. The class is abstract though it declares
 * no abstract method, so it is only ever used through a subclass, often an anonymous one.
 */
package com.lorvalin.favorite;

import com.lorvalin.sync.model.SyncFolderBase;
import com.lorvalin.sync.model.SyncItemBase;

import java.util.HashMap;
import java.util.List;

/**
 * A SyncListener that ignores every result; listeners override the ones they need.
 */
public abstract class SyncCallback implements SyncListener {
    /**
     * The only callback without an error code: a data bundle load reports just the id it was
     * started with.
     */
    @Override
    public void onDataBundleLoaded(int loadId) { }

    @Override
    public void onFolderAdded(int syncId, int error) { }

    @Override
    public void onFolderRemoved(int syncId, int error) { }

    @Override
    public void onItemAdded(int syncId, int error) { }

    @Override
    public void onItemRemoved(int syncId, int error) { }

    @Override
    public void onFolderListLoaded(int syncId, int error, List<SyncItemBase> folders) { }

    @Override
    public void onItemListLoaded(int syncId, int error, HashMap<String, List<SyncFolderBase>> items) { }

    @Override
    public void onFolderCountLoaded(int syncId, int error, int count) { }

    @Override
    public void onFolderItemCountLoaded(int syncId, int error, int count) { }

    @Override
    public void onItemCountLoaded(int syncId, int error, int count) { }

    @Override
    public void onFolderStatusLoaded(int syncId, int error, int status) { }

    @Override
    public void onItemStatusLoaded(int syncId, int error, int status) { }

    @Override
    public void onFolderListStatusLoaded(int syncId, int error, List<SyncItemBase> folders) { }

    @Override
    public void onItemListStatusLoaded(int syncId, int error, List<SyncFolderBase> items) { }

    @Override
    public void onImportDone(int syncId, int error) { }

    /**
     * Left empty like the rest, so a listener that does not override it never learns when a sync
     * run ends.
     */
    @Override
    public void onSyncFinished(int syncId, int error) { }
}
