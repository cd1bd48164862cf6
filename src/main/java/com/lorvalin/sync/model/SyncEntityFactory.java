/*
 * Declares how callers obtain concrete SyncItemBase and SyncFolderBase objects from metadata, ids
 * and extra text.
 */
package com.lorvalin.sync.model;

//同步条目与文件夹的工厂接口
public interface SyncEntityFactory {
    public SyncItemBase createItem(String metadata, String idInMetadata, String extraInfo);
    public SyncFolderBase createFolder(String metadata, String id, String parentId, String extraInfo);
}
