/*
 * Reads fields from sync service JSON responses: the status and message, the per-metadata maximum
 * versions returned by the list call, and arrays of folder or item operations. Each parser catches
 * its own exceptions and returns either a default or whatever it had built up to the failure,
 * instead of throwing. Item metadata is recognized by the _item suffix that
 * SyncRequestBuilder.toItemMetadata adds, and the suffix is stripped again here.
 */
package com.lorvalin.sync.net;

import android.text.TextUtils;

import com.lorvalin.favorite.SyncIdGenerator;
import com.lorvalin.sync.model.SyncProtos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//同步响应包解析类
public class SyncResponseParser {
    //获取同步API响应的返回码
    public static int getStatus(JSONObject value) {
        int res = SyncApiConfig.ERR_UNKNOWN_STATUS;

        try {
            // A missing or unreadable status leaves ERR_UNKNOWN_STATUS, so callers can compare the
            // result with STATUS_OK without a separate error path.
            res = value.getInt(SyncApiConfig.KEY_STATUS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //获取返回的消息
    public static String getMessage(JSONObject value) {
        String res = null;

        try {
            // Returns null when the message field is absent.
            res = value.getString(SyncApiConfig.KEY_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //解析data字段里的数据项，将其存到folders和items中
    public static void parseSyncItems(JSONObject value, ArrayList<SyncProtos.SyncFolderEntry.Builder> folders,
                                      ArrayList<SyncProtos.SyncItemEntry.Builder> items) {
        try {
            JSONArray array = value.getJSONArray(SyncApiConfig.KEY_DATA);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString(SyncApiConfig.KEY_METADATA);
                // Tables whose metadata ends in _item become item entries with the suffix removed,
                // plus their parentId and maxVer. All other tables become folder entries keyed by
                // the metadata itself. Passing null for either list skips that kind of entry.
                if (isItemMetadata(id)) {
                    if (null != items) {
                        items.add(
                                SyncProtos.SyncItemEntry.newBuilder()
                                        .setId(stripItemSuffix(id))
                                        .setParentId(obj.getString(SyncApiConfig.KEY_PARENT_ID_PARAM))
                                        .setMaxVer(obj.getInt(SyncApiConfig.KEY_MAX_VER))
                        );
                    }
                } else {
                    if (null != folders) {
                        folders.add(
                                SyncProtos.SyncFolderEntry.newBuilder()
                                        .setId(id)
                                        .setMaxVer(obj.getInt(SyncApiConfig.KEY_MAX_VER))
                        );
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through the array stops parsing but keeps the entries already
            // added to folders and items.
            e.printStackTrace();
        }
    }

    public static boolean isItemMetadata(String metadata) {
        //空字符串
        if (TextUtils.isEmpty(metadata)) return false;

        // For example, 'note_item' is item metadata and 'note' is not; null and empty input give
        // false.
        return metadata.endsWith(SyncApiConfig.ITEM_SUFFIX);
    }

    public static String stripItemSuffix(String metadata) {
        //防空处理
        if (TextUtils.isEmpty(metadata)) return metadata;

        // replaceAll removes every occurrence of the suffix, not only a trailing one; for example,
        // 'note_item' becomes 'note'. Null or empty input is returned unchanged.
        return metadata.replaceAll(SyncApiConfig.ITEM_SUFFIX, "");
    }

    //解析文件夹操作JSON列表
    public static List<SyncProtos.SyncFolderOp.Builder> parseFolderEntries(String metadata, JSONObject value) {
        List<SyncProtos.SyncFolderOp.Builder> res = new ArrayList<SyncProtos.SyncFolderOp.Builder>();

        try {
            JSONArray array = value.getJSONArray(SyncApiConfig.KEY_DATA);

            JSONObject folderObj = null;
            SyncProtos.SyncFolderOp.Builder folderEntry = null;
            for (int i = 0; i < array.length(); i++) {
                folderObj = array.getJSONObject(i);

                folderEntry = SyncProtos.SyncFolderOp.newBuilder();
                // utime is set from the local clock at parse time rather than taken from the
                // response, and the given metadata is stamped on every entry.
                folderEntry.setMetadata(metadata)
                    .setId(folderObj.getString(SyncApiConfig.KEY_ID))
                    .setUtime(System.currentTimeMillis())
                    .setOp(SyncIdGenerator.parseOp(folderObj.getString(SyncApiConfig.KEY_OP)))
                    .setVer(folderObj.getInt(SyncApiConfig.KEY_VER))
                    .setData(folderObj.getString(SyncApiConfig.KEY_DATA));

                res.add(folderEntry);
            }
        } catch (Exception e) {
            // On error the list holds the entries parsed before the failing element; the returned
            // list is never null.
            e.printStackTrace();
        }

        return res;
    }

    //解析资源操作JSON列表
    public static List<SyncProtos.SyncItem.Builder> parseItemEntries(String metadata, JSONObject value) {
        List<SyncProtos.SyncItem.Builder> res = new ArrayList<SyncProtos.SyncItem.Builder>();

        try {
            JSONArray array = value.getJSONArray(SyncApiConfig.KEY_DATA);

            JSONObject itemObj = null;
            SyncProtos.SyncItem.Builder itemEntry = null;
            for (int i = 0; i < array.length(); i++) {
                itemObj = array.getJSONObject(i);

                itemEntry = SyncProtos.SyncItem.newBuilder();
                // Same layout as folder entries plus parent_id. The op text is converted back with
                // SyncIdGenerator.parseOp.
                itemEntry.setMetadata(metadata)
                        .setId(itemObj.getString(SyncApiConfig.KEY_ID))
                        .setUtime(System.currentTimeMillis())
                        .setOp(SyncIdGenerator.parseOp(itemObj.getString(SyncApiConfig.KEY_OP)))
                        .setVer(itemObj.getInt(SyncApiConfig.KEY_VER))
                        .setParentId(itemObj.getString(SyncApiConfig.KEY_PARENT_ID))
                        .setData(itemObj.getString(SyncApiConfig.KEY_DATA));

                res.add(itemEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
