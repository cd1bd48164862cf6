/*
 * Keeps the tasks in a list guarded by the queue's lock and runs them on one worker thread, which
 * exists only while something is waiting. add and resume start the worker if there is none. next
 * hands the worker the first waiting task and marks it running as current; when nothing is waiting
 * it clears the worker under the same lock, so a task added at that moment always gets a fresh
 * thread. Pause and cancel only change the task's state. The Downloader sees the new state between
 * blocks, and runTasks then drops, requeues or finishes the task.
 */
package com.lorvalin.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue of file downloads, run one at a time on a worker thread by a {@link Downloader}. A task
 * is waiting, then running, and leaves the queue when it finishes (or fails). A waiting or running
 * task can be paused, which keeps the part already on disk, and resumed, which goes on from there.
 * Cancelling stops a task, deletes its part and removes it. Events go to the queue's listener:
 * waiting, paused, resumed and cancelled on the caller's thread, the rest on the worker thread.
 */
public class DownloadQueue {
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_CANCELLED = 4;
    public static final int STATE_FINISHED = 5;
    public static final int STATE_FAILED = 6;

    /**
     * One download: the file at url is written to path (to path + ".part" until it is whole).
     */
    public static class Task {
        public final String url;
        public final String path;
        /** The caller's data for this download, handed back with every event. */
        public final Object tag;
        /**
         * Volatile because the Downloader's read loop checks it without the queue's lock.
         */
        volatile int state;
        volatile int progress;

        Task(String url, String path, Object tag) {
            this.url = url;
            this.path = path;
            this.tag = tag;
        }

        public int getState() {
            return state;
        }

        /** Percent of the file on disk, 0 to 100. */
        public int getProgress() {
            return progress;
        }

        File getPartFile() {
            return new File(path + ".part");
        }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private final Downloader downloader = new Downloader();
    private final Downloader.DownloadListener listener;
    private Thread worker;
    /** The task the worker is downloading, or null. */
    private Task current;

    public DownloadQueue(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a download; a part of the same path left on disk is continued.
     */
    public synchronized Task add(String url, String path, Object tag) {
        Task task = new Task(url, path, tag);
        task.state = STATE_WAITING;
        tasks.add(task);
        // In the synchronized methods, listener calls run while the queue's lock is held.
        listener.onWaiting(task);
        startWorker();
        return task;
    }

    /** The tasks in the queue: waiting, running and paused ones. */
    public synchronized List<Task> getTasks() {
        // A copy, so the caller can iterate over it while the worker changes the list.
        return new ArrayList<Task>(tasks);
    }

    /**
     * A running task stops after the block it is reading.
     */
    public synchronized void pause(Task task) {
        // next skips a paused waiting task from now on. A running one is stopped by the
        // Downloader's state check, and its part stays on disk for resume.
        if (task.state == STATE_WAITING || task.state == STATE_RUNNING) {
            task.state = STATE_PAUSED;
            listener.onPaused(task);
        }
    }

    public synchronized void resume(Task task) {
        // A task that has already left the queue cannot come back.
        if (task.state == STATE_PAUSED && tasks.contains(task)) {
            task.state = STATE_WAITING;
            listener.onResumed(task);
            startWorker();
        }
    }

    public synchronized void cancel(Task task) {
        if (!tasks.contains(task) || task.state == STATE_CANCELLED) {
            return;
        }
        boolean running = task == current;
        task.state = STATE_CANCELLED;
        listener.onCancelled(task);
        // the worker removes a running task once it has stopped writing to the part
        if (!running) {
            remove(task);
        }
    }

    private synchronized void remove(Task task) {
        tasks.remove(task);
        // Only cancelled tasks come here, and their part goes with them.
        task.getPartFile().delete();
        listener.onRemoved(task);
    }

    private void startWorker() {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "DownloadQueue");
            worker.start();
        }
    }

    private synchronized Task next() {
        for (Task task : tasks) {
            if (task.state == STATE_WAITING) {
                task.state = STATE_RUNNING;
                current = task;
                return task;
            }
        }
        worker = null;
        return null;
    }

    private void runTasks() {
        Task task;
        while ((task = next()) != null) {
            listener.onStart(task);
            // Runs outside the lock, so pause, cancel and add are not blocked during the transfer.
            boolean success = downloader.download(task, listener);
            synchronized (this) {
                current = null;
                if (task.state == STATE_CANCELLED) {
                    // The part is deleted only now, after the Downloader has closed it.
                    remove(task);
                    continue;
                }
                // Either way the task stays listed and onFinished is not sent.
                if (task.state != STATE_RUNNING) {
                    // paused, or paused and resumed again while it was stopping: waiting once more
                    continue;
                }
                task.state = success ? STATE_FINISHED : STATE_FAILED;
                // Finished and failed tasks leave the list. A failed task's part stays on disk for
                // a later add of the same path.
                tasks.remove(task);
            }
            // Sent outside the lock, after the task has left the list.
            listener.onFinished(task, success);
        }
    }
}
