/*
 * Turns download queue callbacks into in-process local broadcasts so other components can follow
 * an audio download without holding the downloader. Each forwarded event reads the poem id from
 * the task's tag and sends it under its own action, adding the progress or the success flag where
 * relevant; the finish event also records the outcome through ActionRecorder before broadcasting.
 * Resume, cancel and remove events send nothing.
 */
package com.kk.poem.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.db.ActionRecorder;
import com.kk.poem.util.StoragePaths;
import com.lorvalin.download.DownloadQueue;
import com.lorvalin.download.Downloader;

public class DownloadBroadcaster implements Downloader.DownloadListener {

    @Override
    public void onWaiting(DownloadQueue.Task taskHolder) {
        // The tag must be an AudioDownloadSettings.DownloadTagData; any other tag type makes this
        // cast throw ClassCastException, and the same holds for every handler below that reads the
        // id.
        int poemId = ((AudioDownloadSettings.DownloadTagData) taskHolder.tag).poemId;

        Intent intent = new Intent("com.kk.poem.action.broadcast_download_voice_waiting");
        intent.putExtra("param_download_voice_poem_id", poemId);
        LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStart(DownloadQueue.Task taskHolder) {
        int poemId = ((AudioDownloadSettings.DownloadTagData) taskHolder.tag).poemId;

        Intent intent = new Intent("com.kk.poem.action.broadcast_download_voice_start");
        intent.putExtra("param_download_voice_poem_id", poemId);
        LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
    }

    @Override
    public void onResumed(DownloadQueue.Task taskHolder) {

    }

    @Override
    public void onProgress(DownloadQueue.Task taskHolder, int progress) {
        int poemId = ((AudioDownloadSettings.DownloadTagData) taskHolder.tag).poemId;

        Intent intent = new Intent("com.kk.poem.action.broadcast_download_voice_step");
        intent.putExtra("param_download_voice_poem_id", poemId);
        // The progress value is passed through unchanged from the downloader.
        intent.putExtra("param_download_voice_step", progress);
        LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
    }

    @Override
    public void onCancelled(DownloadQueue.Task taskHolder) {

    }

    @Override
    public void onPaused(DownloadQueue.Task taskHolder) {
        int poemId = ((AudioDownloadSettings.DownloadTagData) taskHolder.tag).poemId;

        Intent intent = new Intent("com.kk.poem.action.broadcast_download_voice_paused");
        intent.putExtra("param_download_voice_poem_id", poemId);
        LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
    }

    @Override
    public void onRemoved(DownloadQueue.Task task) {

    }

    @Override
    public void onFinished(DownloadQueue.Task taskHolder, boolean success) {
        int poemId = ((AudioDownloadSettings.DownloadTagData) taskHolder.tag).poemId;

        Intent intent = new Intent("com.kk.poem.action.broadcast_download_voice_finished");
        intent.putExtra("param_download_voice_poem_id", poemId);
        intent.putExtra("param_download_voice_result", success);

        //统计下载结束行为
        if(success) {
            // A successful finish is recorded with the current time; a failed one goes through the
            // shorter overload without it.
            ActionRecorder.getInstance().execute(-1,StoragePaths.appContext,poemId,System.currentTimeMillis(),null);
        } else {
            ActionRecorder.getInstance().execute(-1,StoragePaths.appContext,poemId,null);
        }

        // The broadcast goes out only after the record call has returned, so receivers run after
        // the outcome has been handed to ActionRecorder.
        LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
    }
}
