/*
 * Marks an article read or unread; ACTION_ADD and ACTION_REMOVE choose which.
 */
package com.kk.poem.praise;

public interface ReadListOperations {
    int ACTION_ADD = 1;
    int ACTION_REMOVE = -1;

    /**
     * 更新读取标识
     * @return          true表示成功，否则表示失败
     */
    boolean updateReadState(int id, int action);
}
