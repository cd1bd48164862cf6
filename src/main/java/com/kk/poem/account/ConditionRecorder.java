/*
 * Holds one in-memory snapshot of a list position: a condition key, a count and a poem id. There
 * is a single instance per process, built on the application context. It reads the last saved
 * values once, at construction, and from then on isSameCondition and the getters answer from
 * memory. A change that is recorded but not saved is lost when the process ends.
 */
package com.kk.poem.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.poem.bean.Condition;

/**
 * Remembers where the user left a poem list: its filter condition, how many poems were listed
 * when one was opened, and the last poem read. record calls change the memory; save stores it.
 */
public class ConditionRecorder {

    private static final String PREFS = "condition_record";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_COUNT = "count";
    private static final String KEY_POEM_ID = "poem_id";

    private static ConditionRecorder instance;

    private final SharedPreferences prefs;
    /**
     * This is null until a condition has been recorded and saved, so isSameCondition is false for
     * every condition in that state.
     */
    private String condition;
    private int count;
    private int poemId;

    /**
     * The application context is used so the singleton does not hold on to an activity.
     */
    private ConditionRecorder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        condition = prefs.getString(KEY_CONDITION, null);
        count = prefs.getInt(KEY_COUNT, 0);
        poemId = prefs.getInt(KEY_POEM_ID, 0);
    }

    public static synchronized ConditionRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new ConditionRecorder(context);
        }
        return instance;
    }

    /**
     * Overwrites both the condition key and the count; the last poem id is left as it was.
     */
    public void record(Condition condition, int count) {
        this.condition = key(condition);
        this.count = count;
    }

    public void record(int poemId) {
        this.poemId = poemId;
    }

    /**
     * apply writes asynchronously, but the fields are already current, so reads made right after
     * save see the new values.
     */
    public void save() {
        prefs.edit().putString(KEY_CONDITION, condition).putInt(KEY_COUNT, count)
                .putInt(KEY_POEM_ID, poemId).apply();
    }

    /**
     * True when every field of the condition equals the recorded one.
     */
    public boolean isSameCondition(Condition condition) {
        // A null argument returns false before key() would dereference it. A non-null one matches
        // only when its joined key equals the stored text exactly.
        return condition != null && key(condition).equals(this.condition);
    }

    public int getRecordedCount() {
        return count;
    }

    public int getLastPoemId() {
        return poemId;
    }

    /**
     * Joins the fields with | in a fixed order, and a null field prints as the text null. For
     * example, an mId of 3 followed by all-null fields gives a key starting "3|null|null".
     */
    private static String key(Condition c) {
        return c.mId + "|" + c.mShipin + "|" + c.mMingcheng + "|" + c.mZuozhe + "|" + c.mTicai + "|"
                + c.mChaodai + "|" + c.mGuojia + "|" + c.mFenlei + "|" + c.mJieduan + "|" + c.mKeben + "|"
                + c.mCongshu + "|" + c.mChuchu + "|" + c.mZhaiyao + "|" + c.mYuanwen + "|" + c.mAll;
    }
}
