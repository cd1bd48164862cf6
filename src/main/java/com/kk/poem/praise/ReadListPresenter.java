/*
 * Keeps an in-memory set of read article ids, loaded once from ReadRecordDao, and keeps it in step
 * with the database as articles are marked read or unread. loadReadRecords fills the set on a
 * background thread and then sets loaded, which updateReadState and isRead require first; each
 * successful change writes the database, then updates the set under lock, then posts a message.
 * ReadListHandler turns those messages into onLoaded, onAdded or onRemoved calls on every
 * registered listener, on the handler's thread.
 */
package com.kk.poem.praise;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.kk.poem.provider.ReadRecordDao;
import com.kk.poem.provider.ReadTable.ReadRecord;
import com.kk.poem.util.DebugCheck;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReadListPresenter implements ReadListOperations {
    private static final String TAG = "ReadListPresenterImpl";

    private Context context;
    private List<ReadListListener> listeners;
    private ReadListHandler handler;
    /**
     * Volatile, so a thread that sees true also sees the ids written before it was set.
     */
    private volatile boolean loaded;
    /**
     * Used as a set: the presence of a key means read, and the stored value is always 1.
     */
    private SparseIntArray readIds = new SparseIntArray();
    private final Object lock = new Object();

    private static ReadListPresenter instance;

    private static final int MSG_LOAD = 1;
    private static final int MSG_ADDED = 2;
    private static final int MSG_REMOVED = 3;

    private ReadListPresenter(Context context) {
        this.context = context.getApplicationContext();
        // Created with no Looper argument, the handler binds to the thread that first calls
        // getInstance; that thread needs a Looper, and listener callbacks run on it.
        handler = new ReadListHandler(this);
    }

    public static ReadListPresenter getInstance(Context context) {
        if (instance == null) {
            instance = new ReadListPresenter(context);
        }
        return instance;
    }

    public void addListener(ReadListListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeListener(ReadListListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void loadReadRecords() {
        if (!loaded) {
            // The database query runs off the calling thread; completion reaches listeners through
            // MSG_LOAD on the handler's thread.
            new Thread() {
                @Override
                public void run() {
                    List<ReadRecord> readRecords = ReadRecordDao.queryAll
                            (context);
                    synchronized (lock) {
                        for (ReadRecord record : readRecords) {
                            if (readIds.indexOfKey(record.articleId) < 0) {
                                readIds.put(record.articleId, 1);
                            }
                        }
                    }
                    // Set only after the ids are in place, so a reader that sees loaded as true
                    // finds them already there.
                    loaded = true;
                    handler.sendEmptyMessage(MSG_LOAD);
                }
            }.start();
        } else {
            // When the set is already loaded, listeners are notified again without querying the
            // database.
            handler.sendEmptyMessage(MSG_LOAD);
        }
    }

    /**
     * 更新读取标识，{@code true}表示成功
     */
    @Override
    public boolean updateReadState(int id, int action) {
        boolean success = false;
        if (!loaded) {
            // A call made before loading has finished is flagged through DebugCheck; if that
            // returns, the result is false.
            DebugCheck.assertNotReached();
        } else {
            if (id >= 0) {
                if (action == ACTION_ADD) {
                    // Adding an id already in the set returns false and sends no message; for
                    // example, calling updateReadState(5, ACTION_ADD) twice inserts one record and
                    // notifies once.
                    if (!isRead(id)) {
                        ReadRecord record = new ReadRecord();
                        record.articleId = id;
                        record.readTime = System.currentTimeMillis();
                        // The set changes only after the database write succeeds, so a failed
                        // insert or delete leaves memory and storage in agreement.
                        if (ReadRecordDao.insert(context, record)) {
                            synchronized (lock) {
                                readIds.put(id, 1);
                            }
                            handler.sendEmptyMessage(MSG_ADDED);
                            success = true;
                        }
                    }
                } else if (action == ACTION_REMOVE) {
                    if (isRead(id)) {
                        if (ReadRecordDao.delete(context, id)) {
                            synchronized (lock) {
                                readIds.delete(id);
                            }
                            handler.sendEmptyMessage(MSG_REMOVED);
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    public boolean isRead(int articleId) {
        boolean isRead = false;
        if (!loaded) {
            DebugCheck.assertNotReached();
        } else {
            // Negative ids are never reported as read, matching the id >= 0 check in
            // updateReadState.
            if (articleId >= 0) {
                if (readIds.indexOfKey(articleId) >= 0) {
                    isRead = true;
                }
            }
        }
        return isRead;
    }

    private static class ReadListHandler extends Handler {
        private WeakReference<ReadListPresenter> owner;

        public ReadListHandler(ReadListPresenter owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadListPresenter presenter = owner.get();
            if (presenter != null) {
                switch (msg.what) {
                    case MSG_LOAD:
                        if (presenter.listeners != null) {
                            // Listeners are iterated over a copy, so one may add or remove
                            // listeners inside its callback without disturbing the loop.
                            List<ReadListListener> snapshot = new ArrayList<>(presenter.listeners);
                            int N = snapshot.size();
                            for (int i = 0; i < N; i++) {
                                ReadListListener listener = snapshot.get(i);
                                if (listener != null) {
                                    listener.onLoaded();
                                }
                            }
                        }
                        break;

                    case MSG_ADDED:
                        if (presenter.listeners != null) {
                            List<ReadListListener> snapshot = new ArrayList<>(presenter.listeners);
                            int N = snapshot.size();
                            for (int i = 0; i < N; i++) {
                                ReadListListener listener = snapshot.get(i);
                                if (listener != null) {
                                    listener.onAdded();
                                }
                            }
                        }
                        break;

                    case MSG_REMOVED:
                        if (presenter.listeners != null) {
                            List<ReadListListener> snapshot = new ArrayList<>(presenter.listeners);
                            int N = snapshot.size();
                            for (int i = 0; i < N; i++) {
                                ReadListListener listener = snapshot.get(i);
                                if (listener != null) {
                                    listener.onRemoved();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
