/*
 * Exercises the records stored in Poem.db and the condition record. The tests cover search history
 * order and its cap, read records, local recordings driven through ActionRecorder, download
 * records, and the condition record that survives in shared preferences. ActionRecorder answers
 * through a callback on the main looper, so execute appends a callback, pumps the looper, and
 * returns whatever result arrived. freshApp runs before each test.
 */
package com.kk.poem.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.kk.poem.JobTestSupport;
import com.kk.poem.account.ConditionRecorder;
import com.kk.poem.bean.Condition;
import com.kk.poem.bean.LocalRecordInfo;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.db.ActionRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Poem.db's records behind PoemProvider: search history, read records, local recordings; and the condition record. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
    }

    @Test
    public void searchHistoryKeepsEachPoemOnceNewestFirstUpToTheLimit() {
        // Trimming happens on every insert. By the time all MAX_COUNT + 5 ids are added, ids 1 to
        // 5 have been dropped and 6 to MAX_COUNT + 5 remain.
        for (int id = 1; id <= HistoryProvider.MAX_COUNT + 5; id++) {
            HistoryProvider.addHistory(context, id, "title" + id, "");
        }
        // Re-adding 10 moves it to the front without a second copy. The order becomes 10, then
        // MAX_COUNT + 5 down to 11, then 9 down to 6: exactly MAX_COUNT entries ending with 6.
        HistoryProvider.addHistory(context, 10, "title10", "");
        List<HistoryProvider.HistoryItem> history = HistoryProvider.getHistory(context);
        assertEquals(HistoryProvider.MAX_COUNT, history.size());
        assertEquals(10, history.get(0).id);
        assertEquals("title10", history.get(0).title);
        assertEquals(HistoryProvider.MAX_COUNT + 5, history.get(1).id);
        assertEquals(6, history.get(history.size() - 1).id);

        assertTrue(HistoryProvider.clearHistory(context));
        assertTrue(HistoryProvider.getHistory(context).isEmpty());
    }

    @Test
    public void readRecordsAreStoredAndDeletedById() {
        ReadTable.ReadRecord record = new ReadTable.ReadRecord();
        record.articleId = 42;
        record.readTime = 1700000000000L;
        assertTrue(ReadRecordDao.insert(context, record));
        List<ReadTable.ReadRecord> records = ReadRecordDao.queryAll(context);
        assertEquals(1, records.size());
        assertEquals(1700000000000L, records.get(0).readTime);
        // The first delete removes the row and returns true. The second finds nothing and returns
        // false.
        assertTrue(ReadRecordDao.delete(context, 42));
        assertFalse(ReadRecordDao.delete(context, 42));
        assertTrue(ReadRecordDao.queryAll(context).isEmpty());
    }

    /**
     * The callback is appended as the last argument after the caller's own. The wait gives up
     * after about one minute, and a null result cannot be told apart from no answer.
     */
    private Object execute(int action, Object... args) throws InterruptedException {
        final Object[] box = new Object[1];
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = new RequestCallbacks.Callback() {
            @Override
            public void onResult(int code, Object result) {
                box[0] = result;
            }
        };
        ActionRecorder.getInstance().execute(action, context, all);
        for (int i = 0; i < 6000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box[0];
    }

    @Test
    public void actionRecorderRenamesListsAndRecordsDownloads() throws Exception {
        ContentValues values = new ContentValues();
        values.put("poem_id", 10);
        values.put("name", "first");
        values.put("file", "/tmp/a.mp3");
        // record_time is stored from a string value.
        values.put("record_time", "1700000000000");
        // The id parsed from the insert URI is the row id that the actions and deleteRecord take.
        int id = (int) android.content.ContentUris.parseId(
                context.getContentResolver().insert(PoemProvider.LOCAL_RECORD_URI, values));
        // Action 17 takes the row id and a new name, and answers true. Listing with action 16 then
        // shows the new name in rename.
        assertEquals(true, execute(17, id, "晨读"));
        List<?> records = (List<?>) execute(16);
        LocalRecordInfo info = (LocalRecordInfo) records.get(0);
        assertEquals("晨读", info.rename);
        assertEquals(10, info.poemId);
        // After deleting the recording, action 16 returns an empty list.
        assertTrue(RecordStore.deleteRecord(context, id));
        assertTrue(((List<?>) execute(16)).isEmpty());

        // Action -1 with a poem id and a time stores a download with that time. With only the poem
        // id, it removes the download.
        assertEquals(true, execute(-1, 5, 123L));
        assertEquals(123L, AudioDownloadDao.loadDownloads(context).get(0).downloadTime);
        assertEquals(true, execute(-1, 5));
        assertTrue(AudioDownloadDao.loadDownloads(context).isEmpty());
    }

    @Test
    public void conditionRecordMatchesOnlyTheSameFilter() {
        Condition condition = new Condition();
        condition.mZuozhe = "李白";
        ConditionRecorder recorder = ConditionRecorder.getInstance(context);
        // The condition is recorded with 95, and then 3. The getters read these back as the
        // recorded count and the last poem id.
        recorder.record(condition, 95);
        recorder.record(3);
        // save writes the values to the condition_record preferences, which are checked directly
        // below.
        recorder.save();

        Condition same = new Condition();
        same.mZuozhe = "李白";
        assertTrue(recorder.isSameCondition(same));
        // Adding any further filter field makes the conditions differ.
        same.mChaodai = "唐";
        assertFalse(recorder.isSameCondition(same));
        assertEquals(95, recorder.getRecordedCount());
        assertEquals(3, recorder.getLastPoemId());
        assertEquals(95, context.getSharedPreferences("condition_record", Context.MODE_PRIVATE).getInt("count", 0));
    }
}
