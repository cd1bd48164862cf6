/*
 * Wraps one MediaPlayer at a time. Each setDataSource releases the old player and prepares a new
 * one asynchronously; onPrepared then sets ready and, after play(), starts playback. The ready
 * flag guards every call into the player except release, so controls that are called too early do
 * nothing. While playing, a self-reposting task on the main looper reports position every
 * PROGRESS_INTERVAL ms, and pause, stop, completion, error and release each remove it. Every
 * report goes through report(), which attaches position, duration and buffer.
 */
package com.kk.poem.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.kk.poem.net.ServerUrlRewriter;

/**
 * Plays one audio file or URL with a MediaPlayer and reports each change to its listener as a
 * reason code: -1 error, 1 loading, 2 prepared, 3 playing, 4 paused, 5 stopped, 6 progress (every
 * half second while playing, with position, duration and buffered percent), 7 completed. Used on
 * the main thread.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    public interface Listener {
        void onStateChanged(String path, int reason, int currentTime, int duration, int buffer);
    }

    private static final int PROGRESS_INTERVAL = 500;

    private final Context context;
    /**
     * Bound to the main looper, so the progress reports arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Listener listener;
    private String path;
    /**
     * True from prepareAsync until onPrepared, onError or release.
     */
    private boolean preparing;
    /**
     * True only between onPrepared and stop, release or onError.
     */
    private boolean ready;
    /** Set by play(): start as soon as the source is prepared. */
    private boolean autoStart;
    /**
     * Buffered percent sent with every report; onBufferingUpdate updates it.
     */
    private int buffer;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself only while playing, so the loop ends by itself once playback
            // halts.
            if (isPlaying()) {
                report(6);
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the file or http URL; the listener hears 1, then 2 once it can start, or -1.
     */
    public void setDataSource(String path) {
        // The old player is released without a report, so the listener hears 1 for the new path
        // rather than 5.
        releasePlayer(false, false);
        autoStart = false;
        this.path = path;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        // A path beginning with http starts at 0 and rises as it buffers; a local file has nothing
        // to buffer and reports 100.
        buffer = path.startsWith("http") ? 0 : 100;
        report(1);
        try {
            // Only the URI handed to MediaPlayer is rewritten; reports carry the path as given.
            mediaPlayer.setDataSource(context, Uri.parse(ServerUrlRewriter.rewrite(path)));
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The failed player is kept but not ready; the next setDataSource or releasePlayer
            // frees it.
            preparing = false;
            report(-1);
        }
    }

    /**
     * Prepares the source and starts it as soon as it is prepared.
     */
    public void play(String path) {
        setDataSource(path);
        // This is set after setDataSource, which clears it. Because the player is created on the
        // main thread, onPrepared cannot run before this line.
        autoStart = true;
    }

    public void start() {
        if (ready) {
            mediaPlayer.start();
            report(3);
            // Any pending task is removed before posting, so repeated start calls never run two
            // progress loops.
            handler.removeCallbacks(progressTask);
            handler.postDelayed(progressTask, PROGRESS_INTERVAL);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
            report(4);
        }
    }

    public void resume() {
        // Does nothing when not prepared or already playing.
        if (ready && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    public void stop() {
        handler.removeCallbacks(progressTask);
        if (ready) {
            mediaPlayer.stop();
            // After stop the player would have to be prepared again, so clearing ready makes
            // start, seekTo and the getters refuse. Nothing is reported here.
            ready = false;
        }
    }

    public void seekTo(int millis) {
        if (ready) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Returns false when nothing is prepared yet.
     */
    public boolean setLooping(boolean looping) {
        if (!ready) {
            return false;
        }
        mediaPlayer.setLooping(looping);
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPlaying() {
        // ready guards the call, so this is false before preparation and after release, when
        // mediaPlayer is null.
        return ready && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        // Reports that come before onPrepared, or after an error or release, carry 0 for position
        // and duration.
        return ready ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return ready ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Frees the MediaPlayer; stopFirst stops what is playing before, notify reports 5 (stopped).
     */
    public void releasePlayer(boolean stopFirst, boolean notify) {
        if (stopFirst) {
            // stop runs only while the player still exists, ahead of release.
            stop();
        }
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ready = false;
        preparing = false;
        if (notify) {
            report(5);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        ready = true;
        report(2);
        // Only play() starts playback; setDataSource alone stops at report 2.
        if (autoStart) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // ready stays true, so start() can play the file again.
        report(7);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTask);
        preparing = false;
        ready = false;
        report(-1);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffer = percent;
    }

    private void report(int reason) {
        if (listener != null) {
            listener.onStateChanged(path, reason, getCurrentPosition(), getDuration(), buffer);
        }
    }
}
