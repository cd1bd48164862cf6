/*
 * Keeps one ongoing notification in step with playback. The show and update methods set a few
 * state fields, then call updateNotification, which rebuilds the whole custom layout from those
 * fields and reposts it under NOTIFICATION_ID. The builder and channel are made once, in the
 * constructor, and reused for every post. The play and close buttons send broadcasts that the
 * controller's PlayReceiver listens for, so taps go back to the controller.
 */
package com.kk.poem.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.kk.poem.R;
import com.kk.poem.activity.DetailActivity;

public class PlayNotification {
	/**
	 * Both notify and cancel use this id, so each repost replaces the same notification instead of
	 * adding a new one.
	 */
	public static final int NOTIFICATION_ID = 500;
	private static final String TAG = "PoemPlayNotification";
	private Notification notification;
	private Context context;
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;
	private String title = "";
	private String nickname = "";
	private int progress;
	private int poemId;
	private boolean paused;
	private boolean loading;
	private boolean finished;
	private String progressText;
	private String durationText;
	
	public PlayNotification(Context context) {
		this.context = context;
		createBuilder();
	}

	/**
	 * From Android O on, the builder must name a channel. This channel has low importance and no
	 * vibration, lights or sound, and setOnlyAlertOnce stops the frequent progress reposts from
	 * alerting again. From Lollipop on, the small icon is replaced by the transparent variant.
	 */
	@SuppressWarnings("deprecation")
	private void createBuilder() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("poemplay", "诗词后台播放", NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(false);
			channel.enableLights(false);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
			builder = new NotificationCompat.Builder(context, "poemplay");
			builder.setOnlyAlertOnce(true);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		builder.setWhen(System.currentTimeMillis()).setOngoing(true).setSmallIcon(R.drawable.ic_launcher);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_laucher_trans_text);
		}
	}

	/**
	 * Progress and both times go back to 00:00 and the track is marked paused. The button area
	 * shows the loading spinner until showPoem clears loading.
	 */
	public void showLoading(String title, String nickname) {
		this.title = title;
		this.nickname = nickname;
		resetState();
		loading = true;
		updateNotification();
	}

	/**
	 * Unlike showLoading, this leaves the progress values as they are and only changes the flags.
	 */
	public void showPoem(int poemId, String title, String nickname) {
		this.poemId = poemId;
		this.title = title;
		this.nickname = nickname;
		paused = false;
		finished = false;
		loading = false;
		updateNotification();
	}

	public void showPaused() {
		paused = true;
		finished = false;
		updateNotification();
	}

	public void showPlaying() {
		paused = false;
		finished = false;
		updateNotification();
	}

	public void updateProgress(int progress, String progressText, String durationText) {
		this.progress = progress;
		this.progressText = progressText;
		this.durationText = durationText;
		updateNotification();
	}
	
	/**
	 * Resets like showLoading but sets finished. The next build is then not ongoing, so the user
	 * can swipe the notification away.
	 */
	public void showFinished() {
		resetState();
		finished = true;
		updateNotification();
	}
	
	private void resetState() {
		progress = 0;
		paused = true;
		loading = false;
		progressText = "00:00";
		durationText = "00:00";
	}

	public void cancel() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * A new RemoteViews is built on every call, so each post must carry the full state, not just
	 * what changed. A null or empty nickname hides the nickname row.
	 */
	public void updateNotification() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.play_notify_layout);
		views.setTextViewText(R.id.play_notify_name, title);
		
		if (!TextUtils.isEmpty(nickname)) {
			views.setTextViewText(R.id.play_user_nickname, String.format(context.getString(R.string.poem_audio_user_nickname) , nickname));
			views.setViewVisibility(R.id.play_user_nickname, View.VISIBLE);
		} else {
			views.setTextViewText(R.id.play_user_nickname, "");
			views.setViewVisibility(R.id.play_user_nickname, View.GONE);
		}
		views.setTextViewText(R.id.play_notify_time_progress_text, progressText);
		views.setTextViewText(R.id.play_notify_time_duration_text, durationText);
		// The maximum is 1000, matching the per-mille progress the controller sends; for example,
		// 250 fills a quarter of the bar.
		views.setProgressBar(R.id.play_notify_progressbar, 1000, progress, false);

		if (loading) {
			views.setViewVisibility(R.id.play_notify_play_btn, View.INVISIBLE);
			views.setViewVisibility(R.id.play_notify_loading_progressbar, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.play_notify_play_btn, View.VISIBLE);
			views.setViewVisibility(R.id.play_notify_loading_progressbar, View.GONE);
		}
		
		if (paused) {
			views.setImageViewResource(R.id.play_notify_play_btn, R.drawable.detail_bar_play_big_slt);
		} else {
			views.setImageViewResource(R.id.play_notify_play_btn, R.drawable.detail_bar_pause_big_slt);
		}

		// Both buttons use request code 1 but different actions, so they resolve to two separate
		// PendingIntents.
		Intent intent = new Intent("com.kk.poem.action.broadcast_pause_play_notify");
		views.setOnClickPendingIntent(R.id.play_notify_play_btn, PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		intent = new Intent("com.kk.poem.action.broadcast_close_play_notify");
		views.setOnClickPendingIntent(R.id.play_notify_close_btn, PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		if (finished) {
			builder.setOngoing(false);
		} else {
			builder.setOngoing(true);
		}
		
		// With this fixed request code, FLAG_UPDATE_CURRENT replaces the poemId extra on every
		// repost, so tapping the body opens the poem currently shown.
		Intent contentIntent = new Intent(context, DetailActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent.putExtra("_id", poemId);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setContent(views);
		notification = builder.build();
		// The views are also assigned straight to the built Notification's contentView field, so
		// the posted notification carries this layout.
		notification.contentView = views;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
