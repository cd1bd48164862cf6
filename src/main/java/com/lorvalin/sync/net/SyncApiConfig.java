/*
 * Holds the sync service's form and JSON key names, its status codes and its endpoint URLs. The
 * list and sync URLs are rebuilt from the mutable baseUrl on every call, so changing baseUrl
 * redirects both endpoints.
 */
package com.lorvalin.sync.net;

//API的基础配置
public class SyncApiConfig {
    //JSON数据通用字段，API相关
    static final String KEY_UTIME = "utime";
    static final String KEY_OP = "op";
    static final String KEY_VER = "ver";
    static final String KEY_PARENT_ID = "parent_id";
    static final String KEY_DATA = "data";
    //service返回的通用返回，用于错误判别等
    static final String KEY_STATUS = "status";
    static final String KEY_MESSAGE = "message";

    static final int DEFAULT_MODE = 1;

    //未知资源请求
    public static final String TYPE_UNKNOWN = "unknown";
    //同步数据列表请求
    public static final String ACTION_GET_LIST = "getList";
    //同步数据上传请求
    public static final String ACTION_SYNC = "sync";

    //资源条目metadata的后缀
    public static final String ITEM_SUFFIX = "_item";

    //API返回状态
    public static final int STATUS_OK = 200;
    /**
     * The error codes are negative and so stay apart from STATUS_OK. ERR_UNKNOWN_STATUS is the
     * value SyncResponseParser.getStatus returns when the status field cannot be read.
     */
    public static final int ERR_BAD_REQUEST = -555;
    public static final int ERR_FORBIDDEN = -556;
    public static final int ERR_NOT_FOUND = -557;
    public static final int ERR_CONFLICT = -558;
    public static final int ERR_UNKNOWN_STATUS = -559;      //无法读取返回码时使用

    //API表单名字，鉴权等
    static final String KEY_APP_ID = "appId";
    static final String KEY_APP_KEY = "appKey";
    static final String KEY_APP_VER = "appVer";
    static final String KEY_DATA_VER = "dataVer";
    static final String KEY_OS_TYPE = "osType";
    static final String KEY_USER_ID = "userId";
    static final String KEY_SIGN = "sign";
    //数据校验相关字段，API相关
    static final String KEY_VER_PARAM = "ver";                  //当前请求的版本号，传递给服务器
    static final String KEY_MAX_VER = "maxVer";                 //服务器返回的最大版本号
    static final String KEY_DATA_BODY = "data";                 //表单中的数据项
    static final String KEY_OBJECTS = "objects";
    static final String KEY_METADATA = "metadata";              //请求的元数据类型
    static final String KEY_PARENT_ID_PARAM = "parentId";       //所在父文件夹id
    static final String KEY_ID = "id";                          //元素的ID

    //默认的连接
    static String baseUrl = "http://sync.example";

    static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Both endpoint URLs derive from getBaseUrl. SyncRequestBuilder.classifyUrl matches URLs
     * against them by prefix.
     */
    static String getListUrl() {
        return getBaseUrl()+"/api/data/list.do";
    }

    static String getSyncUrl() {
        return getBaseUrl()+"/api/data/sync.do";
    }

    //设置基地址并抛出一个运行时异常，仅用于测试
    public static void setBaseUrlAndThrow(String url) throws RuntimeException {
        // The new base URL is stored before the exception is thrown, so it stays in effect for
        // later requests even though this call never returns normally.
        baseUrl = url;
        throw new RuntimeException("Warning: testConfigRemoteServerCrash() is just for test, you should not call it !");
    }
}
