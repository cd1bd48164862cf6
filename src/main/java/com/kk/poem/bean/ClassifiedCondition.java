/*
 * Five public text fields; any field that no list filled stays null, Java's default.
 */
package com.kk.poem.bean;

/**
 * The entry picked in one of the classified lists; only the list's own field is set.
 */
public class ClassifiedCondition {
    public String mFenlei;// 分类
    public String mChaodai;// 朝代
    public String mZuozhe;// 作者
    public String mKeben;// 课本
    public String mCongshu;// 丛书
}
