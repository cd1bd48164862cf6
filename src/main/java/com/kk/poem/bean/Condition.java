/*
 * Carries two int fields and thirteen string fields between Android components by flattening them
 * into a Parcel and rebuilding them through CREATOR. writeToParcel and createFromParcel form a
 * pair: the reader pulls values back purely by position, so both must list the fields in the same
 * order, ints first and then strings, and a field added to one must go in at the same place in the
 * other.
 */
package com.kk.poem.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Condition implements Parcelable {
    public int mId;// 唯一标识
    public int mShipin;// 视频
    public String mMingcheng;// 名称
    public String mZuozhe;// 作者
    public String mTicai;// 体裁
    public String mChaodai;// 朝代
    public String mGuojia;// 国家
    public String mFenlei;// 分类
    public String mJieduan;// 阶段
    public String mKeben;// 课本
    public String mCongshu;// 丛书
    public String mChuchu;// 出处
    public String mZhaiyao;// 摘要
    public String mYuanwen;// 原文
    public String mAll;// 汇总

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors; every field here is an int or a
        // string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: mId, mShipin, then the strings from mMingcheng to mAll;
        // writeString also accepts null fields.
        dest.writeInt(mId);
        dest.writeInt(mShipin);
        dest.writeString(mMingcheng);
        dest.writeString(mZuozhe);
        dest.writeString(mTicai);
        dest.writeString(mChaodai);
        dest.writeString(mGuojia);
        dest.writeString(mFenlei);
        dest.writeString(mJieduan);
        dest.writeString(mKeben);
        dest.writeString(mCongshu);
        dest.writeString(mChuchu);
        dest.writeString(mZhaiyao);
        dest.writeString(mYuanwen);
        dest.writeString(mAll);
    }

    public static final Parcelable.Creator<Condition> CREATOR = new Parcelable.Creator<Condition>() {
        @Override
        public Condition createFromParcel(Parcel in) {
            // Values are read back in the exact order writeToParcel wrote them; swapping two reads
            // would silently put one string into another's field.
            Condition condition = new Condition();
            condition.mId=in.readInt();
            condition.mShipin=in.readInt();
            condition.mMingcheng = in.readString();
            condition.mZuozhe=in.readString();
            condition.mTicai=in.readString();
            condition.mChaodai = in.readString();
            condition.mGuojia=in.readString();
            condition.mFenlei=in.readString();
            condition.mJieduan = in.readString();
            condition.mKeben=in.readString();
            condition.mCongshu=in.readString();
            condition.mChuchu = in.readString();
            condition.mZhaiyao=in.readString();
            condition.mYuanwen=in.readString();
            condition.mAll = in.readString();

            return condition;
        }

        @Override
        public Condition[] newArray(int size) {
            return new Condition[size];
        }
    };
}
