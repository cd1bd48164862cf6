/*
 * Abstract base for a synced folder. It holds a fixed id and parent id plus a mutable version that
 * starts at 0. Subclasses supply the type, the group and metadata matching, and may override the
 * empty reset.
 */
package com.lorvalin.sync.model;

//同步文件夹基类
public abstract class SyncFolderBase {
    //字段、属性
    protected final String id;
    protected final String parentId;
    protected int version;

    public SyncFolderBase(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
        this.version = 0;
    }

    //查询条目的id
    public String getId() { return this.id; }
    //查询父资源的ID
    public String getParentId() { return this.parentId; }
    //查询类型
    public abstract String getType();
    //查询是否与metadata匹配
    public abstract boolean matches(String metadata);
    //查询分组
    public abstract String getGroup();

    //查询条目版本号
    public int getVersion() { return this.version; }
    //设置条目版本号
    public void setVersion(int version) { this.version = version; }

    //默认不做任何处理，子类可覆盖
    public void reset() {

    }
}
