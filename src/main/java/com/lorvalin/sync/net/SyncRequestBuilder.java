/*
 * Builds the signed form parameters for the two sync calls: one list request for a given metadata
 * and parent, and one or more upload batches. init must run first, because both builders copy the
 * static appVersion and osType into every request and would otherwise put null. Upload batches
 * group operations into per-metadata JSON tables and put all folder operations in the first batch
 * only. Item operations are split into slices of at most BATCH_SIZE, and each batch is signed over
 * appId, appKey and its serialized data.
 */
package com.lorvalin.sync.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorvalin.favorite.SyncIdGenerator;
import com.lorvalin.sync.model.SyncProtos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

//请求封装器
public class SyncRequestBuilder {
    //请求超时时间
    public static final int TIMEOUT_MS = 45000;
    //网络请求最大打包值
    private static final int BATCH_SIZE = 2000;

    //App版本号
    private static String appVersion = null;
    //OS类型
    private static String osType = null;

    //初始化一些固定的值
    public static void init(Context context) {
        // appVersion comes from SyncIdGenerator.getAppVersion for this app's package and is reused
        // by every later request.
        appVersion = SyncIdGenerator.getAppVersion(context, context.getPackageName());
        osType = "android";
    }

    //按URL前缀判断请求类型
    public static String classifyUrl(String url) {
        String res = SyncApiConfig.TYPE_UNKNOWN;

        if (TextUtils.isEmpty(url)) {
            return res;
        }

        // Matching by prefix still classifies URLs that carry extra text after the endpoint path.
        // The list URL is checked first, and a URL matching neither gives TYPE_UNKNOWN.
        if (url.startsWith(SyncApiConfig.getListUrl())) {
            res = SyncApiConfig.ACTION_GET_LIST;
        } else if (url.startsWith(SyncApiConfig.getSyncUrl())) {
            res = SyncApiConfig.ACTION_SYNC;
        }

        return res;
    }

    //定义成资源类型
    public static String toItemMetadata(String metadata) {
        // For example, 'note' becomes 'note_item'. This suffix is how item tables are told apart
        // from folder tables in both requests and responses.
        return metadata + SyncApiConfig.ITEM_SUFFIX;
    }

    //查询列表地址
    public static String getListUrl() {
        return SyncApiConfig.getListUrl();
    }

    //查询同步地址
    public static String getSyncUrl() {
        return SyncApiConfig.getSyncUrl();
    }

    //构造一个签名后的数据列表的请求参数
    public static Map<String, String> buildSignedParams(String userId, String appId, String appKey, String metadata, String parentId, int clientVer) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(SyncApiConfig.KEY_USER_ID, userId);
        params.put(SyncApiConfig.KEY_APP_ID, appId);
        params.put(SyncApiConfig.KEY_APP_KEY, appKey);
        params.put(SyncApiConfig.KEY_APP_VER, appVersion);
        //数据格式版本
        params.put(SyncApiConfig.KEY_DATA_VER, "1");
        params.put(SyncApiConfig.KEY_OS_TYPE, osType);
        params.put(SyncApiConfig.KEY_METADATA, metadata);
        params.put(SyncApiConfig.KEY_PARENT_ID_PARAM, parentId);
        // clientVer is sent as decimal text, e.g. 3 becomes '3'. The same text ends the signature
        // input, which is appId, appKey, metadata, parentId and clientVer joined with no
        // separators.
        params.put(SyncApiConfig.KEY_VER_PARAM, clientVer+"");
        //拼接签名数据，使用appId+appKey+metadata+parentId+版本号
        params.put(SyncApiConfig.KEY_SIGN, SyncIdGenerator.sign((appId + appKey + metadata + parentId + clientVer).getBytes()));

        return params;
    }

    //将数据分批组装，每批资源操作不超过BATCH_SIZE，这里采用字符串的方式来构造数据
    public static ArrayList<Map<String,String>> buildSyncBatches(
            String userId,
            String appId,
            String appKey,
            List<SyncProtos.SyncFolderOp.Builder> folderList,
            List<SyncProtos.SyncItem.Builder> itemList) {
        // batchCount stays 1 when there are no items, so folder operations, or an empty data
        // array, still go out in one batch.
        int batchCount = 1;
        int itemsIndex = 0;
        int itemsCount = 0;

        ArrayList<Map<String,String>> res = new ArrayList<>();
        if (null != itemList && !itemList.isEmpty()) {
            // Ceiling division. For example, 4500 items give 4500/2000 = 2, plus 1 for the
            // remainder of 500, so 3 batches covering indices 0-1999, 2000-3999 and 4000-4499.
            batchCount = itemList.size()/BATCH_SIZE;
            if (itemList.size()%BATCH_SIZE != 0) batchCount++;
            itemsCount = itemList.size();
        }

        JSONArray dataTable = null;
        Map<String, JSONObject> metadataTableMap = null;
        JSONObject objTable = null;
        JSONArray objTableArray = null;
        JSONObject objEntry = null;
        // itemsIndex advances by BATCH_SIZE each batch and marks the first item of the current
        // slice.
        for (int n = 0; n < batchCount; n++, itemsIndex += BATCH_SIZE) {
            Map<String, String> batchParams = new HashMap<String, String>();
            batchParams.put(SyncApiConfig.KEY_APP_ID, appId);
            batchParams.put(SyncApiConfig.KEY_APP_KEY, appKey);
            batchParams.put(SyncApiConfig.KEY_APP_VER, appVersion);
            //数据格式版本
            batchParams.put(SyncApiConfig.KEY_DATA_VER, "1");
            batchParams.put(SyncApiConfig.KEY_OS_TYPE, osType);
            batchParams.put(SyncApiConfig.KEY_USER_ID, userId);

            // Each batch starts with a fresh map, so the same metadata appearing in two batches
            // produces a separate table in each.
            dataTable = new JSONArray();
            metadataTableMap = new HashMap<String, JSONObject>();
            try {
                //文件夹操作只放在第一批中
                if (0 == n && null != folderList && !folderList.isEmpty()) {
                    // All folder operations go into the first batch with their metadata unchanged.
                    // They therefore never share a table with items, whose metadata carries the
                    // _item suffix.
                    Iterator<SyncProtos.SyncFolderOp.Builder> iter = folderList.iterator();
                    String metadata = null;
                    SyncProtos.SyncFolderOp.Builder obj = null;
                    while (iter.hasNext()) {
                        obj = iter.next();
                        //去组装成dataTable格式
                        metadata = obj.getMetadata();
                        //相同的metadata项合并到同一个对象表中
                        objTable = metadataTableMap.get(metadata);
                        // The first operation for a metadata creates its table {metadata, objects:
                        // []}, and later operations append to that table's objects array.
                        if (null == objTable) {
                            objTable = new JSONObject();
                            objTable.put(SyncApiConfig.KEY_METADATA, metadata);

                            //创建一个新的对象表，数组保存
                            objTableArray = new JSONArray();
                            objTable.put(SyncApiConfig.KEY_OBJECTS, objTableArray);
                            //将表放到Map里
                            metadataTableMap.put(metadata, objTable);
                        } else {
                            objTableArray = objTable.getJSONArray(SyncApiConfig.KEY_OBJECTS);
                        }

                        //创建操作对象
                        objEntry = new JSONObject();
                        objEntry.put(SyncApiConfig.KEY_ID, obj.getId());
                        // utime and ver are sent as strings, and op is turned into text by
                        // SyncIdGenerator.formatOp.
                        objEntry.put(SyncApiConfig.KEY_UTIME, obj.getUtime()+"");
                        objEntry.put(SyncApiConfig.KEY_OP, SyncIdGenerator.formatOp(obj.getOp()));
                        objEntry.put(SyncApiConfig.KEY_VER, obj.getVer()+"");
                        objEntry.put(SyncApiConfig.KEY_DATA, obj.getData());
                        //添加到objects里
                        objTableArray.put(objEntry);
                    }
                }

                //本批次的资源操作
                if (null != itemList && !itemList.isEmpty()) {
                    SyncProtos.SyncItem.Builder obj = null;
                    String metadata = null;
                    // The slice takes up to BATCH_SIZE items starting at itemsIndex and stops
                    // early at the end of the list in the last batch.
                    for (int i = itemsIndex; i < (itemsIndex+BATCH_SIZE); i++) {
                        if (i >= itemsCount) break;

                        obj = itemList.get(i);
                        //去组装成dataTable格式
                        metadata = toItemMetadata(obj.getMetadata());
                        //相同的metadata项合并到同一个对象表中
                        objTable = metadataTableMap.get(metadata);
                        if (null == objTable) {
                            objTable = new JSONObject();
                            objTable.put(SyncApiConfig.KEY_METADATA, metadata);

                            //创建一个新的对象表，数组保存
                            objTableArray = new JSONArray();
                            objTable.put(SyncApiConfig.KEY_OBJECTS, objTableArray);
                            //将表放到Map里
                            metadataTableMap.put(metadata, objTable);
                        } else {
                            objTableArray = objTable.getJSONArray(SyncApiConfig.KEY_OBJECTS);
                        }

                        //创建操作对象
                        objEntry = new JSONObject();
                        objEntry.put(SyncApiConfig.KEY_ID, obj.getId());
                        objEntry.put(SyncApiConfig.KEY_UTIME, obj.getUtime()+"");
                        objEntry.put(SyncApiConfig.KEY_OP, SyncIdGenerator.formatOp(obj.getOp()));
                        objEntry.put(SyncApiConfig.KEY_VER, obj.getVer() + "");
                        // Item entries also carry parent_id, which folder entries do not.
                        objEntry.put(SyncApiConfig.KEY_PARENT_ID, obj.getParentId());
                        objEntry.put(SyncApiConfig.KEY_DATA, obj.getData());
                        //添加到objects里
                        objTableArray.put(objEntry);
                    }
                }

                //将Map表达为数据数组
                Iterator<Entry<String, JSONObject>> iter = metadataTableMap.entrySet().iterator();
                // The order of tables in the data array follows HashMap iteration and is not
                // fixed.
                while (iter.hasNext()) {
                    Entry<String, JSONObject> entry = iter.next();
                    dataTable.put(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any JSON failure discards the batches built so far, so the caller gets null
                // rather than a partial list.
                res.clear();
                return null;
            }

            //清空Map表
            metadataTableMap.clear();
            //将表拼装到data字段中
            String dataTableJson = dataTable.toString();
            // The data field holds the JSON text of the table array, the same text that is signed
            // below.
            batchParams.put(SyncApiConfig.KEY_DATA_BODY, dataTableJson);

            //拼接签名数据，使用appId+appKey+data字段
            batchParams.put(SyncApiConfig.KEY_SIGN,
                    SyncIdGenerator.sign((appId + appKey + dataTableJson).getBytes()));

            // Each batch map is complete and signed on its own, computed over appId, appKey and
            // that batch's data text.
            res.add(batchParams);
        }

        return res;
    }
}
