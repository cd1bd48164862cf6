/*
 * Abstract base for a synced item. It holds a fixed id and two independent counters, a local and a
 * remote version, both starting at 0 and set freely by callers. Subclasses supply the type, the
 * group and metadata matching, and may override the empty reset.
 */
package com.lorvalin.sync.model;

//同步条目基类
public abstract class SyncItemBase {
    //字段、属性
    protected final String id;
    protected int localVer;
    protected int remoteVer;

    public SyncItemBase(String id) {
        this.id = id;
        this.localVer = 0;
        this.remoteVer = 0;
    }

    //查询条目的id
    public String getId() { return this.id; }
    //查询类型
    public abstract String getType();
    //查询是否与metadata匹配
    public abstract boolean matches(String metadata);
    //查询分组
    public abstract String getGroup();

    //查询条目本地版本号
    public int getLocalVer() { return this.localVer; }
    //查询条目远端版本号
    public int getRemoteVer() { return this.remoteVer; }

    //设置条目本地版本号
    public void setLocalVer(int version) { this.localVer = version; }
    //设置条目远端版本号
    public void setRemoteVer(int version) { this.remoteVer = version; }

    //默认不做任何处理，子类可覆盖
    public void reset() { }
}
