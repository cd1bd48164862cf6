/*
 * On creation the service builds a PlayNotification, hands it to the PoemPlayController singleton
 * and registers for the stop action on LocalBroadcastManager. Each start command on Android O and
 * later moves the service to the foreground with a minimal notification under the play
 * notification's id. The receiver's stopSelf leads to onDestroy, which unregisters the receiver
 * and removes the foreground notification.
 */
package com.kk.poem.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.R;
import com.kk.poem.media.PlayNotification;
import com.kk.poem.media.PoemPlayController;

/**
 * Keeps poem playback alive in the background. It gives PoemPlayController the play notification,
 * runs in the foreground from Android O (DetailActivity starts it with startForegroundService there)
 * and stops on the local broadcast broadcast_stop_play_service.
 */
public class PlayService extends Service {
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, so a recreated service gives the controller a new
        // notification.
        PlayNotification notification = new PlayNotification(getApplicationContext());
        PoemPlayController.getInstance(getApplicationContext()).setNotification(notification);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                new IntentFilter("com.kk.poem.action.broadcast_stop_play_service"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same id as the play notification (its channel is made by PlayNotification), which
            // replaces this one as soon as the controller shows a poem.
            startForeground(PlayNotification.NOTIFICATION_ID, new NotificationCompat.Builder(this, "poemplay")
                    .setSmallIcon(R.drawable.ic_launcher).build());
        }
        // The system does not restart the service after killing it; a new start call is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
