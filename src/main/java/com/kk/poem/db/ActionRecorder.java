/*
 * Dispatches Poem.db actions by code onto the DataLoader worker, the same queue as the poem
 * queries, so they run in order with them. The action code doubles as the request code the
 * callback receives. Each case unpacks its arguments by position from the varargs array.
 */
package com.kk.poem.db;

import android.content.Context;

import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.provider.AudioDownloadDao;
import com.kk.poem.provider.RecordStore;

import java.util.concurrent.Callable;

/**
 * Runs a database action of Poem.db off the main thread. The last argument is the callback (or
 * null), which gets the action code and the result on the main thread:
 * <ul>
 * <li>-1 (poemId[, downloadTime]): an audio download ended; with a time it is recorded as
 * downloaded, without one (it failed) any record of it is removed. Result: Boolean.</li>
 * <li>16 (): the local recordings, a List of LocalRecordInfo.</li>
 * <li>17 (recordId, description): renames a local recording. Result: Boolean.</li>
 * </ul>
 */
public class ActionRecorder {

    private static ActionRecorder instance;

    public static synchronized ActionRecorder getInstance() {
        if (instance == null) {
            instance = new ActionRecorder();
        }
        return instance;
    }

    public void execute(final int action, Context context, final Object... args) {
        // The task may run after the caller is gone, so it holds the application context rather
        // than the one passed in.
        final Context appContext = context.getApplicationContext();
        // The callback must be the last argument, passed even when null, because each case counts
        // the arguments before it by position.
        RequestCallbacks.Callback callback = (RequestCallbacks.Callback) args[args.length - 1];
        DataLoader.getInstance().submit(action, new Callable<Object>() {
            @Override
            public Object call() {
                switch (action) {
                    case -1:
                        int poemId = (Integer) args[0];
                        // (poemId, time, callback) has length 3 and records the download, while
                        // (poemId, callback) has length 2 and removes it.
                        if (args.length > 2) {
                            return AudioDownloadDao.addDownload(appContext, poemId, (Long) args[1]);
                        }
                        return AudioDownloadDao.removeDownload(appContext, poemId);
                    case 16:
                        return RecordStore.loadRecords(appContext);
                    case 17:
                        // A wrong argument type makes the cast throw on the worker; submit logs it
                        // and the callback gets null.
                        return RecordStore.rename(appContext, (Integer) args[0], (String) args[1]);
                    default:
                        // An unknown code throws on the worker; submit logs it and the callback
                        // gets null.
                        throw new IllegalArgumentException("action " + action);
                }
            }
        }, callback);
    }
}
