package com.mivorio.dev130378.app163255;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current track of its playlist with a MediaPlayer: an asset, a file or a web stream.
 * Screens start it with the action intents below and bind to it for its playlist and state; it
 * tells them of every change with local broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	static final String ACTION_START = "com.mivorio.dev130378.app163255.audio.action.START";
	static final String ACTION_PLAY = "com.mivorio.dev130378.app163255.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev130378.app163255.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev130378.app163255.audio.action.STOP";
	static final String ACTION_NEXT = "com.mivorio.dev130378.app163255.audio.action.NEXT";
	static final String ACTION_PREV = "com.mivorio.dev130378.app163255.audio.action.PREV";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.broadcast.ERROR";

	static final String EXTRA_STATE = "com.mivorio.dev130378.app163255.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app163255.extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev130378.app163255.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app163255.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT";

	static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";
	private static final int NOTIFICATION_ID = 1;
	/** The extra the station screens read when the notification opens them. */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The running service, for the playlist managers' static calls. */
	private static WeakReference<AudioService> running;

	/** The kind of player the screen that last bound asked for; sent back with every state. */
	public int playerType;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer mediaPlayer;
	/** The track the player was started on; null without a player. */
	private AudioItem playerItem;
	private boolean autoPlay;
	/**
	 * A play request that waits for its playlist to be loaded: the playlist id, the track and the
	 * intent that loads the playlist.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				send(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * A playlist manager has loaded a playlist: a play request waiting for it starts now.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist, false);
	}

	/**
	 * A playlist manager has expanded a playlist: a play request waiting for it starts now. One
	 * without tracks is loaded again through the waiting request's load intent, once the manager
	 * has saved the expanded one.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist, playlist != null && playlist.size() == 0);
	}

	private static void deliver(final Playlist playlist, final boolean reload) {
		final AudioService service = running != null ? running.get() : null;
		if (service != null && playlist != null) {
			// The managers call from their worker threads; the player lives on the main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPending(playlist, reload);
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				changeTrack();
			}
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				changeTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		if (running != null && running.get() == this) {
			running = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREV;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a playlist. Another playlist stops what is playing; the same instance
	 * changes nothing, and the same playlist loaded again takes over without stopping the track.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist == this.playlist) {
			return;
		}
		if (state != PlaybackState.Stopped && (playlist == null || !playlist.isSameAs(this.playlist))) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/**
	 * Whether a playlist handed over by a playlist manager may start the play request that waits
	 * for it.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (!autoPlay) {
			pendingPlaylistId = null;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Whether a playlist handed over by a playlist manager will start the play request that waits
	 * for it.
	 */
	public boolean isAutoPlay() {
		return autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is in the player: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * The track in the player comes from the web.
	 */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return hasTrack() && item != null && item.isDownloadable();
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * The current track's title, or its uri when it has none; empty without a track.
	 */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return "";
		}
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		return item.uri != null ? item.uri : "";
	}

	/**
	 * Milliseconds into the track, or -1 while no prepared track is in the player.
	 */
	public int getPosition() {
		if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Drops the track from the player, so that it plays from its start next time.
	 */
	public void resetPlayer() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * PLAY with a playlist id the service does not hold waits for that playlist: the intent's
	 * load intent asks the playlist manager for it. Otherwise it plays the requested track, or
	 * resumes or starts the current one: the track in the player unless the screen has moved the
	 * current index to another one.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			loadPending();
			return;
		}
		if (playlist == null) {
			return;
		}
		if ((index == -1 || playlist.isCurrentIndex(index))
				&& (playerItem == null || playerItem.matches(getCurrentItem()))) {
			if (state == PlaybackState.Paused) {
				resume();
			} else if (state == PlaybackState.Stopped) {
				startCurrent();
			}
		} else if (index == -1 || playlist.isValidIndex(index)) {
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
			startCurrent();
			send(newBroadcast(BROADCAST_TRACK_CHANGED));
		}
	}

	private void loadPending() {
		if (pendingLoadIntent != null) {
			try {
				pendingLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	private void playPending(Playlist loaded, boolean reload) {
		if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			if (reload) {
				loadPending();
				return;
			}
			int index = pendingTrackIndex;
			setAutoPlay(false);
			setPlaylist(loaded);
			playlist.setCurrentIndex(index);
			startCurrent();
			send(newBroadcast(BROADCAST_TRACK_CHANGED));
		}
	}

	/**
	 * After next or previous: a playing or paused service plays the new current track, a
	 * stopped one only tells of the change.
	 */
	private void changeTrack() {
		if (state != PlaybackState.Stopped) {
			startCurrent();
		} else {
			sendNowPlayingText();
		}
		send(newBroadcast(BROADCAST_TRACK_CHANGED));
	}

	private void startCurrent() {
		releasePlayer();
		AudioItem item = getCurrentItem();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		mediaPlayer = new MediaPlayer();
		playerItem = item;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + '/' + item.uri;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		sendNowPlayingText();
	}

	private void resume() {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playerItem = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A finished track gives way to the next one by the playlist's repeat and shuffle rules;
	 * with none left the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			startCurrent();
			send(newBroadcast(BROADCAST_TRACK_CHANGED));
		} else {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * A track that cannot be opened or played: the player goes, the service stops and the
	 * screens get the error message.
	 */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getNowPlayingText()));
		send(intent);
	}

	private void setState(PlaybackState newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		send(intent);
	}

	/**
	 * Tells the screens: locally, and to the app's own receivers (the ActionBarSherlock screens
	 * register theirs with the context).
	 */
	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Shows the label of the station screen, whose class name is the playlist's id (else the app's
	 * name), and the now-playing text; a tap opens that screen.
	 */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getStationName())
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			Intent screen = new Intent();
			screen.setClassName(this, playlist.id);
			screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
			screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private CharSequence getStationName() {
		if (playlist != null && playlist.id != null) {
			try {
				PackageManager packageManager = getPackageManager();
				return packageManager.getActivityInfo(new ComponentName(this, playlist.id), 0).loadLabel(packageManager);
			} catch (PackageManager.NameNotFoundException e) {
				// Not a screen of this app: the app's name.
			}
		}
		return getString(R.string.app_name);
	}
}
