/*
 * Plays poem audio through a singleton that is created on first use and expects main-thread calls.
 * queuePoem, or a queue advance, calls playPoem, which finds a source and passes it to
 * preparePoem, which replaces or keeps the AudioPlayer. The player reports back through
 * onStateChanged, which sets state, updates the notification, tells the DimensionListener and,
 * when a track ends, schedules the next one on PlayHandler. Notification taps reach
 * togglePlayPause and stop through PlayReceiver. In recording mode the notification updates and
 * the start and stop broadcasts are suppressed.
 */
package com.kk.poem.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.net.netbean.UserPoemAudioRet;
import com.kk.poem.net.request.UserPoemAudioRequest;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class PoemPlayController implements AudioPlayer.Listener {
	private static final String TAG = "PoemPlayController";
	private final String audioListPath = "api/poem/audioList";
	private Context context;
	private PlayHandler handler;
	private AudioPlayer player;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	private DimensionListener listener;
	private PlayReceiver receiver;
	private PoemPlayItem currentPoem;
	private boolean recording;
	private boolean looping;
	/** 是否处于停止状态 */
	private boolean stopRequested;
	private boolean initialized;
	private static PoemPlayController instance;
	/**
	 * Holds the last status set by onStateChanged. It starts at 99, the same value an ended track
	 * leaves, so isStarted stays false until loading begins.
	 */
	private int state = 99;
	private static final int MSG_PLAY_NEXT = 101;
	private static final int MSG_PLAY_CURRENT = 102;
	private PlayNotification notification;
	private PlayWakeLock wakeLock;

	/**
	 * Keeps the application context, so the long-lived singleton holds no activity.
	 */
	private PoemPlayController(Context context) {
		checkMainThread("constructor");
		this.context = context.getApplicationContext();
		if (!initialized) {
			init();
		}
	}

	/**
	 * Not synchronized. The context is used only by the call that creates the instance, and
	 * release sets instance to null so a later call builds a new one.
	 */
	public static PoemPlayController getInstance(Context context) {
		if (instance == null) {
			instance = new PoemPlayController(context);
		}
		return instance;
	}

	private void init() {
		checkMainThread("init");
		registerReceiver();
		handler = new PlayHandler(this);
		wakeLock = new PlayWakeLock(context);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		initialized = true;
	}

	public void setPlayList(List<PoemPlayItem> list) {
		PlayQueue.clear();
		PlayQueue.enqueueAll(list);
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Ids of zero or below are ignored. While recording, the item is not queued, and an item that
	 * already has a source path goes straight to preparePoem without the lookup in playPoem.
	 */
	public void queuePoem(final PoemPlayItem poem) {
		checkMainThread("queuePlayPoem");
		if (poem == null || poem.getPoemId() <= 0) {
			return;
		}
		if (!recording && !PlayQueue.contains(poem)) {
			PlayQueue.enqueue(poem);
		}
		if (recording && !TextUtils.isEmpty(poem.getSourcePath())) {
			preparePoem(poem);
		} else {
			playPoem(poem);
		}
	}

	private void playPoem(final PoemPlayItem poem) {
		if (poem == null) {
			return;
		}
		// A local download takes priority over the cached remote URL. The server is asked for the
		// audio only when neither applies.
		if (AudioDownloadSettings.isAudioDownloaded(poem.getPoemId())) {
			String savePath = AudioDownloadSettings.getDownloadedPath(poem.getPoemId());
			poem.setSourcePath(savePath);
			preparePoem(poem);
		} else if (poem.isCached()) {
			String remoteUrl = AudioDownloadSettings.getRemoteUrl(poem.getPoemId());
			poem.setSourcePath(remoteUrl);
			preparePoem(poem);
		} else {
			String url = UrlBuilder.appendParam("http://api.poetry.example/api/poem/audioList", "poemIds", "" + poem.getPoemId());
			new UserPoemAudioRequest(url,
					new Response.Listener<UserPoemAudioRet>() {
						// Audios are keyed by the poem id as a string. A non-200 status, or no
						// usable audio URL, skips this poem and requests the next one after one
						// second.
						@Override
						public void onResponse(UserPoemAudioRet ret) {
							boolean hasData = false;
							if (ret.getStatus() == 200) {
								if (ret.getData() != null && ret.getData().getAudios() != null
										&& !ret.getData().getAudios().isEmpty()) {
									UserPoemAudioRet.Audio audio = ret.getData().getAudios().get(String.valueOf(poem.getPoemId()));
									if (audio != null && !TextUtils.isEmpty(audio.getAudio())) {
										hasData = true;
										poem.setSourcePath(audio.getAudio());
										poem.setCreatorNickname(audio.getCreatedNickname());
										preparePoem(poem);
									}
								}
							}
							if (!hasData) {
								// playNext goes on from this poem, not from the one before it.
								currentPoem = poem;
								handler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, 1000);
							}
						}
					}, new Response.ErrorListener() {
						// Reports an error, which stops the player. If the item has no source path
						// yet, isCurrentPath fails and the listener is not told.
						@Override
						public void onErrorResponse(VolleyError error) {
							onStateChanged(poem.getSourcePath(), -1, 0, 0, 0);
						}
					}).addToQueue();
		}
	}

	/**
	 * 播放音频
	 * 
	 * @param poem
	 */
	private void preparePoem(final PoemPlayItem poem) {
		// Loading (reason 1) is reported first, so the notification shows this poem's title even
		// when the network check then reports an error.
		if (poem == null) {
			return;
		}
		checkMainThread("preparePlayPoem");
		currentPoem = poem;
		onStateChanged(poem.getSourcePath(), 1, 0, 0, 0);
		if (poem.isRemote() && !NetworkUtils.isNetworkAvailable(context)) {
			onStateChanged(poem.getSourcePath(), -1, 0, 0, 0);
			stopPlayer();
			return;
		}
		// A ready player is released and replaced. A player still preparing is kept, but
		// currentPoem now points at the new item. When the old player reports reason 2, its path
		// no longer matches, so it is released there and MSG_PLAY_CURRENT plays currentPoem 500 ms
		// later.
		boolean doPlay = true;
		// 已有正在播放的音频
		if (player != null) {
			// 如果当前正在播放
			if (player.isReady()) {
				player.releasePlayer(true, false);
				player = null;
			} else if (player.isPreparing()) {
				currentPoem = poem;
				stopRequested = false;
				doPlay = false;
			}
		}
		if (!doPlay) {
			return;
		}
		currentPoem = poem;
		stopRequested = false;
		String path = poem.getSourcePath();
		if (path.startsWith("http")) {
			onStateChanged(path, 1, 0, 0, 0);
			startPlayer();
		} else {
			startPlayer();
		}
	}

	/**
	 * Playback does not start here; player.start runs only when onStateChanged receives reason 2
	 * for this path. The wake lock is taken for remote sources only.
	 */
	private void startPlayer() {
		player = new AudioPlayer(context);
		player.setListener(this);
		player.setDataSource(currentPoem.getSourcePath());
		sendStartBroadcast();
		if (wakeLock != null && currentPoem.isRemote()) {
			wakeLock.acquire();
		}
	}

	/**
	 * The wake lock is released even when nothing was playing.
	 */
	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			if (notification != null && !recording) {
				notification.showPaused();
			}
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	public void resume() {
		if (player != null && player.isReady()) {
			player.resume();
			if (notification != null && !recording) {
				notification.showPlaying();
			}
		}
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	/**
	 * stopRequested stays set until preparePoem or togglePlayPause clears it. Until then it blocks
	 * playNext and the automatic advance in onStateChanged.
	 */
	public void stop() {
		stopRequested = true;
		stopPlayer();
	}

	/**
	 * 停止播放
	 */
	private void stopPlayer() {
		// A ready player is released at once. A player still preparing is only flagged; its later
		// reason 2 releases it and sends the stop broadcast. The notification shows finished only
		// if a player existed.
		sendStopBroadcast();
		if (player != null) {
			if (player.isReady()) {
				player.releasePlayer(true, true);
				player = null;
			} else if (player.isPreparing()) {
				stopRequested = true;
				if (listener != null) {
					onStateChanged(currentPoem.getSourcePath(), 7, 0, 0, 0);
				}
			}
			if (instance != null && notification != null && !recording) {
				notification.showFinished();
			}
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	public void playNext() {
		// Advances from currentPoem's position in the queue. At index 2 of 5 it plays index 3. If
		// currentPoem is not in the queue it plays index 0. At the last index, or with an empty
		// queue, nothing more plays.
		if (stopRequested) {
			return;
		}
		if (PlayQueue.size() == 0) {
			stopPlayer();
		}
		int index = currentPoem != null ? PlayQueue.indexOf(currentPoem) : -1;
		if (index < 0) {
			index = -1;
		}
		index++;
		if (index < PlayQueue.size()) {
			PoemPlayItem poem = PlayQueue.get(index);
			if (poem != null) {
				playPoem(poem);
			}
		}
	}

	/**
	 * 跳转到指定播放位置
	 * 
	 * @param progress
	 */
	public void seekTo(int progress) {
		if (player != null) {
			player.seekTo(progress);
		}
	}

	/**
	 * 设置循环播放
	 * 
	 * @return 是否设置成功
	 */
	public boolean setLooping(boolean looping) {
		// The flag is stored only when a player exists, and isLooping reports false whenever there
		// is no player.
		boolean success = false;
		if (player != null) {
			this.looping = looping;
			success = player.setLooping(looping);
		}
		return success;
	}

	public boolean isLooping() {
		boolean looping = false;
		if (player != null) {
			looping = this.looping;
		}
		return looping;
	}

	/**
	 * 判断传入的path是否是当前的path
	 * 
	 * @param path
	 * @return
	 */
	private boolean isCurrentPath(String path) {
		// An empty path never matches. Callbacks from a replaced player are filtered out because
		// their path differs from currentPoem's.
		return TextUtils.isEmpty(path) ? false : path.equals(currentPoem.getSourcePath());
	}

	public PoemPlayItem getCurrentPoem() {
		return currentPoem;
	}

	/**
	 * 获取当前音频播放的状态
	 * 
	 * @return
	 */
	public int getState() {
		return state;
	}

	/**
	 * 获取当前课文音频播放的时间
	 * 
	 * @param playTime
	 *            数组: idx <br>
	 *            0: 课文的当前播放时间 <br>
	 *            1: 课文的总时间
	 */
	public void getPlayTime(long[] playTime) {
		// The array is left unchanged when no player is ready, so callers should fill in default
		// values first.
		if (playTime == null) {
			return;
		}
		if (playTime.length < 2) {
			DebugCheck.assertNotReachedMessage("playTime array length is too short");
		}
		if (player != null && player.isReady()) {
			playTime[0] = player.getCurrentPosition();
			playTime[1] = player.getDuration();
		}
	}

	public boolean isStarted() {
		return state == 100;
	}

	public boolean isPlaying() {
		if (player != null && player.isReady()) {
			return true;
		}
		return false;
	}

	/**
	 * 播放或者暂停
	 */
	private void togglePlayPause() {
		// States 101 and 102 pause, and 103 resumes. Any other state, such as after an error or a
		// finished track, reloads currentPoem through the full source lookup.
		if (state == 101 || state == 102) {
			pause();
		} else if (state == 103) {
			resume();
		} else if (currentPoem != null) {
			stopRequested = false;
			playPoem(currentPoem);
		}
	}

	public void setNotification(PlayNotification notification) {
		this.notification = notification;
	}

	/**
	 * Registered on the context rather than with LocalBroadcastManager, because the notification's
	 * PendingIntents send ordinary broadcasts.
	 */
	private void registerReceiver() {
		receiver = new PlayReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_pause_play_notify");
		filter.addAction("com.kk.poem.action.broadcast_close_play_notify");
		filter.addAction("com.kk.poem.action.broadcast_close_record");
		context.registerReceiver(receiver, filter);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * AudioPlayer callback. Events from a replaced player still change state, but isCurrentPath
	 * keeps them from reaching the listener.
	 */
	@Override
	public void onStateChanged(String path, int reason, int currentTime, int duration, int buffer) {
		boolean propagateState = true;
		switch (reason) {
		// 出错
		case -1:
			state = 106;
			stopPlayer();
			break;
		// 开始加载
		case 1:
			state = 100;
			if (notification != null && !recording) {
				notification.showLoading(currentPoem.getTitle(), currentPoem.getCreatorNickname());
			}
			break;
		// 准备完成
		case 2:
			// Only a prepared player for the current path starts playing. Otherwise the player is
			// stale or a stop was requested: it is released, and the listener hears of it only if
			// there was no player to release.
			if (isCurrentPath(path) && !stopRequested) {
				// 只有此状态，才播放音频
				if (player != null) {
					player.start();
				}
				break;
			}
			propagateState = player == null;
			if (player != null) {
				if (stopRequested) {
					player.releasePlayer(true, true);
				} else {
					player.releasePlayer(true, false);
				}
				player = null;
			}
			// After a stop request, the stop broadcast is sent; otherwise the current poem is
			// reloaded half a second later.
			if (stopRequested) {
				sendStopBroadcast();
			} else if (currentPoem != null) {
				handler.sendEmptyMessageDelayed(MSG_PLAY_CURRENT, 500);
			}
			break;
		// 开始播放
		case 3:
			state = 101;
			if (notification != null && !recording) {
				notification.showPoem(currentPoem.getPoemId(), currentPoem.getTitle(), currentPoem.getCreatorNickname());
			}
			break;
		// 暂停
		case 4:
			state = 103;
			if (notification != null && !recording) {
				notification.showPaused();
			}
			break;
		case 5:
			state = 104;
			break;
		// 播放进度
		case 6:
			state = 102;
			if (notification != null && !recording && duration > 0) {
				// Per-mille for the 1000-step bar: 30000 ms of 120000 ms gives 250, shown as 00:30
				// of 02:00.
				long progress = 1000L * currentTime / duration;
				String totalText = formatTime(duration);
				String progressText = formatTime(currentTime);
				notification.updateProgress((int) progress, progressText, totalText);
			}
			break;
		// 播放结束
		case 7:
			state = 99;
			break;
		default:
			propagateState = false;
			break;
		}
		if (propagateState && isCurrentPath(path) && listener != null) {
			listener.onPlayStateChanged(state, currentTime, duration, buffer, currentPoem);
		}
		// When the current track ends, it restarts in place if looping, or the queue advances
		// after one second, unless a stop was requested.
		if (state == 99 && !stopRequested && currentPoem != null && isCurrentPath(path)) {
			if (looping) {
				if (player != null) {
					player.start();
				}
			} else {
				handler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, 1000);
			}
		}
	}

	public void setListener(DimensionListener listener) {
		this.listener = listener;
	}

	private void checkMainThread(String methodName) {
		if (!DebugCheck.isDebuggable()) {
			return;
		}
		if (!isMainThread()) {
			DebugCheck.assertNotReachedMessage("PoemPlayController:" + methodName + " method *MUST* be called on main thread");
		}
	}

	private boolean isMainThread() {
		return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}

	/**
	 * 格式化时间
	 * 
	 * @param timeMs
	 * @return
	 */
	private String formatTime(int timeMs) {
		// 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms is shown as 01:05. The shared builder
		// is emptied first because the Formatter appends to it.
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter
				.format("%02d:%02d", minutes, seconds).toString();
	}

	public void release() {
		// Stops playback and removes pending handler messages so no queued advance fires later. It
		// then clears the queue and notification and unregisters the receiver.
		if (initialized) {
			stop();
			handler.removeCallbacksAndMessages(null);
			PlayQueue.clear();
			if (notification != null) {
				notification.cancel();
			}
			unregisterReceiver();
			instance = null;
			initialized = false;
		}
	}

	private class PlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The close action also clears the queue, removes the notification and asks the play
			// service to stop. The record-close action only stops playback.
			String action = intent.getAction();
			if (action.equals("com.kk.poem.action.broadcast_pause_play_notify")) {
				togglePlayPause();
			} else if (action.equals("com.kk.poem.action.broadcast_close_play_notify")) {
				stop();
				PlayQueue.clear();
				if (notification != null) {
					notification.cancel();
				}
				sendStopServiceBroadcast();
			} else if (action.equals("com.kk.poem.action.broadcast_close_record")) {
				stop();
			}
		}
	}

	private static class PlayHandler extends Handler {
		/**
		 * Held weakly so delayed messages do not keep a released controller alive; if the owner
		 * has been collected, handleMessage does nothing.
		 */
		private WeakReference<PoemPlayController> owner;

		public PlayHandler(PoemPlayController owner) {
			this.owner = new WeakReference<PoemPlayController>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PoemPlayController owner = this.owner.get();
			if (owner == null) {
				return;
			}
			switch (msg.what) {
			case MSG_PLAY_NEXT:
				owner.playNext();
				break;
			case MSG_PLAY_CURRENT:
				owner.playPoem(owner.currentPoem);
				break;
			}
		}
	}

	private void sendStartBroadcast() {
		if (!recording) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_audio_start"));
		}
	}

	private void sendStopBroadcast() {
		if (!recording) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_audio_stop"));
		}
	}

	private void sendStopServiceBroadcast() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_stop_play_service"));
	}
}
