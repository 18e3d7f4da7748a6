/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService. Playlist content comes from Radio5560_PlaylistManager, a service started with
 * LOAD, EXPAND and SAVE intents; it reports back by local broadcast to PlaylistManagerReceiver,
 * which installs the new playlist, syncs it with the audio service and refreshes the list.
 * Playback state returns the same way through AudioServiceReceiver, plus a one-second
 * progressRunnable that updates the seek bar, time text and play/pause buttons. Per-track context
 * menu items lead to ringtone setting behind permission steps, sharing, track info dialogs, and
 * cache download or delete. Binding and receiver registration happen in onStart and are undone in
 * onStop.
 */
package com.mivorio.dev130378.app163255;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons and as both PlaylistAdapter listeners;
 * refreshList passes this instance to the adapter for track clicks and context menu building.
 */
public class Radio5560
		extends
			MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.OnTrackClickListener,
			PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of the activity asks the same helper when isParentReachable runs.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId only while it is
	 * still -1, and the share paths pass it to AppNameResolver.getAppName as a fallback text
	 * source.
	 */
	int themeResId = -1;

	/**
	 * Last text handed to setTrackTitle; it is saved and restored across recreation, and stop
	 * handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5560_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with live playback state, returning true when any record was written so onPostExecute can
	 * rebind the rows. The activity field must be assigned before execute(), because
	 * doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio5560 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean changesMade = false;

			// With no playlist or no connected cache service, nothing is reconciled and the task
			// reports no changes.
			if(activity.playlist == null || activity.audioCacheService == null) {
				// Nothing to reconcile yet.
			} else {
				// haveNetwork holds NetworkState.isWifi() and gates whether a downloaded record is
				// kept; haveWifi holds NetworkState.isDownloadAllowed() and gates re-queueing of
				// QUEUED items further down.
				boolean haveNetwork = NetworkState.isWifi();
				boolean haveWifi = NetworkState.isDownloadAllowed();

				if(activity.audioService != null) {

					// The service's current item is only relevant when it is playing this same
					// playlist; otherwise the AudioItem.empty() placeholder is what each row is
					// matched against.
					boolean playlistIsPlayingOrQueued = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistIsPlayingOrQueued ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {
						// Checking cancellation per item lets onStop's cancel(true) end the loop
						// early; a partial result is then ignored because onPostExecute skips
						// cancelled tasks.
						if(isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String fromUri = audioItem.uri;

							boolean isCurrentItem = audioItem.matches(currentItem);

							if(activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

								// A record flagged downloaded is cleared when its cached file is
								// missing or haveNetwork is false; for example a deleted cache
								// file yields setDownloaded(false) and marks the pass as changed.
								if (cacheItem.downloaded) {
									if(!(haveNetwork && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changesMade = true;
									}

								} else {
									// A record not flagged downloaded but in state DOWNLOADED is
									// repaired both ways: flagged downloaded if the file exists
									// and haveNetwork is true, otherwise reset to NONE; either
									// outcome counts as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										if(haveNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
											activity.audioCacheService.setDownloaded(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changesMade = true;
									}
								}

								// QUEUED items are sent back to the download queue only when
								// haveWifi is true and the item is downloadable and not a live
								// stream; a PLAYING or STREAMING record on anything other than the
								// service's current item is set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if(haveWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& !(playlistIsPlayingOrQueued && isCurrentItem)) {

									// Set to stopped if not is the currently loaded playlist
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}

							}

							// The service's current item mirrors playback: STREAMING or PLAYING
							// while playing, chosen by isStreaming, then continue skips the paused
							// check; PAUSED while paused. These writes always mark a change, even
							// if the stored state was already the same.
							if(playlistIsPlayingOrQueued && isCurrentItem) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
									continue;
								}

								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded-flag reconciliation runs;
					// no playing, paused or stopped states are written because the current item
					// cannot be known.
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {
						if(isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String fromUri = audioItem.uri;
							if(activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {

									if(!(haveNetwork && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changesMade = true;
									}
								} else {

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if(haveNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
											activity.audioCacheService.setDownloaded(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changesMade = true;
									}
								}
							}
						}
					}
				}
			}

			return changesMade;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a finished, uncancelled pass that changed something rebinds every row through
			// notifyDataSetChanged.
			if(!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Assigned when playerConnection connects and nulled in onDestroy; nearly every user checks it
	 * for null because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Mirrors the cacheConnection callbacks: true after connect, false after disconnect.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set when cacheConnection connects; while it is null the download and delete menu actions
	 * fall back to starting AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

	private int barColor;
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be open; its OK and cancel handlers clear it,
	 * onPrepareDialog only fills rows when it is set, and onCreate uses it to choose the playlist
	 * load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info description, read from the dialog in onSaveInstanceState
	 * and reapplied after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings fill dialog 2 in onPrepareDialog; a null or empty value hides that
	 * section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog starts the
	 * fetch from it, and it is saved as a Serializable so a recreated activity can resume the
	 * fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * Read by isNewBadHtml to decide whether a stream URL gets a fresh stream-info request; it is
	 * persisted across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist can be expanded; then the playlist comes from
	 * the manager service, the refresh item is shown, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected start track 0; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu is built or when refresh is removed;
	 * showRefreshSpinner records progressActionPending instead when it is missing, and
	 * onCreateOptionsMenu replays that request.
	 */
	private MenuItem refreshItem;
	private boolean progressActionPending;
	private boolean needRefreshAction;

	private Playlist playlist;

	private TrackInfoTask serviceTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Menu action code and track position waiting on a permission step; -1 in both means nothing
	 * pending, and every outcome of the permission flows resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;
	/**
	 * Replaced in onStart by the stored player type from PodcastPreferences.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so quick successive messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;

	/**
	 * The three sound flags start false, so onCreateTrackContextMenu adds no ringtone,
	 * notification or alarm entries and onContextItemSelected ignores those groups; sharing starts
	 * enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Created with the activity, so it posts onto the main looper; background info callbacks use
	 * it to touch dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start; -1 means none, and it is consumed
	 * once by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Applies PlaylistManager results: installs loaded or expanded playlists, requests an
	 * expansion when nothing could be loaded, and hides the refresh spinner when expansion
	 * finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, since afterwards the comparison
				// would be made against the new playlist; true when the service has no playlist or
				// holds one equal to the current one.
				boolean wasPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				// Every newly installed playlist gets RepeatMode.OFF, while shuffle is carried
				// over from the current playlist, the service, or SEQUENTIAL in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

				// The manager hands the playlist over through a static slot rather than the
				// broadcast intent, so the intent carries no playlist data.
				Playlist loadedPlaylist = Radio5560_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first lets the service's current track be selected on the new
					// playlist before refreshList rebinds rows against it.
					syncPlaylistWithService(playlist);

					refreshList();
					// A freshly loaded playlist is written straight back through the manager,
					// which stores it in the static slot before starting the save.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// If the service is paused on this playlist, the time display starts blinking,
					// matching what the Paused broadcast would do.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkRunnable != null) {
								blinkRunnable.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so a new playlist is built by expansion; its result
				// arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same hand-off as the loaded case, but without an immediate save, since
				// expandPlaylist already asks the manager to save after expanding; the spinner is
				// hidden whether or not a playlist came back.
				boolean wasPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

				Playlist expandedPlaylist = Radio5560_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING has a
				// visible effect, ending the refresh spinner.
				String statusExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reflects AudioService broadcasts in the control bar and list, but only while the service is
	 * playing this activity's playlist, so events for another playlist leave this screen
	 * untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException if the state extra is missing and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
					// Stopped resets progress to zero and 0:00, shows the play button, ends
					// blinking with the time left visible, and blanks the title unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinkRunnable != null && timeCurrentView != null) {
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String emptyString = "";
							setTrackTitle(emptyString);
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if(blinkRunnable != null && timeCurrentView != null) {
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					// Paused keeps the last position and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinkRunnable != null) {
							blinkRunnable.start();
						}

						break;
					// Preparing shows the service's now-playing text, shows pause as if playing,
					// and resets progress while the new track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if(blinkRunnable != null && timeCurrentView != null) {
							blinkRunnable.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Every state change rebinds all rows so per-row state indicators follow the
				// service; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title becomes the no_track text; while the service is stopped and the
				// title does not already read no_track, the incoming text is blanked instead,
				// matching what the Stopped case did.
				String title = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					String noTrack = getString(R.string.no_track);
					title = noTrack;
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						String emptyString = "";
						title = emptyString;
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a missing message is ignored.
				String title = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}

	/**
	 * Each tick applies blinkVisible and then flips it, so the first tick after the flag's false
	 * start hides the time text and the next shows it; tick timing comes from BlinkTimer.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		public void run() {
			if(timeCurrentView != null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Polls the service position; -1 means no position, giving progress -1 and 0:00. It reposts
	 * itself every 1000 ms only while the service reports playing, so the loop ends by itself on
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * A color of -1 leaves the control bar's background alone; theme colors for icons and text are
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {

		if(color != -1) {
			barColor = color;

			// Set the background color of the play control bar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	/**
	 * With bodyTextColor -1 the toolbar theme's text color is used if the toolbar_theme attribute
	 * resolves, otherwise themeColor keeps its previous value. The accent starts equal to the
	 * theme color and the toolbar theme may derive another from it.
	 */
	private void applyThemeColors(int bodyTextColor) {

		if(bodyTextColor == -1) {

			// Use the toolbar text colour for the theme colour
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0) {
				int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
				themeColor = toolbarTextColor;
			}
		} else {
			themeColor = bodyTextColor;
		}

		// Set the accent colour to the theme colour
		accentColor = themeColor;

		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if(toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), themeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			// SRC_IN paints the icon's opaque shape in themeColor while keeping its transparency.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}


	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio service and registers the three local receivers for the visible period.
	 * bindRequested stops a second bind while one is in flight, and each receiver is only
	 * registered when its field is null, which onStop restores. broadcastManager must already be
	 * set by onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
					null,
					this,
					AudioService.class);
			// The START intent used for binding carries player type 3, the same value every other
			// hand-off in this class sets.
			intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the bind completes in most cases and then does nothing; onServiceConnected
		// calls it again once audioService is set.
		updatePlaybackUi();
	}

	/**
	 * Updates the control bar only when the service is playing this playlist. The title is taken
	 * from the service only when the title view has not been looked up yet, so a title set by
	 * broadcasts is not overwritten; removing progressRunnable before reposting keeps a single
	 * one-second loop.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {

				// Set the title if not changed from a Paused state
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set the seek position/time
				int seekPosition = audioService.getPosition();
				setTimeText((seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00"));

				// Start updating the seek position etc.
				if(audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Set the seek position/time to 00:00
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause is shown and play hidden only when playing and this playlist is the service's;
		// every other case shows play.
		boolean isPlayingThisPlaylist = ((isPlaying && isPlayingThisPlaylist()));

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * View lookups here and in setTrackTitle are lazy, because onStop drops some cached views; a
	 * missing view simply skips the update.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so saved state still holds the
		// latest title.
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Turns a ringtone type into its display name: 1 ringtone, 2 notification sound, 4 alarm
	 * sound; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case 1:
				stringResId = R.string.ringtone;
				break;
			case 2:
				stringResId = R.string.notification_sound;
				break;
			case 4:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * Takes a menu action code 1 to 3 and a track position, remembers both, and either sets the
	 * sound at once when storage permission is held or asks for it. The permission request code
	 * equals the action code so onRequestPermissionsResult can map it back.
	 */
	private void startSetRingtoneWithPermission(int ringtoneType, int audioItemPosition) {
		pendingRequestCode = ringtoneType;
		pendingRequestExtra = audioItemPosition;

		if(ContextCompat
				.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				// Show an explanation to the user asynchronously; the permission is
				// requested again once the user confirms.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The positive button requests the permission with the stored
								// action code; negative, other buttons and cancel all clear the
								// pending request.
								ActivityCompat.requestPermissions(Radio5560.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						ringtoneType);
			}
		} else {
			// Action code 3 maps to sound type 4, the alarm case in getRingtoneTypeName; for
			// example the alarm item on track 5 ends in setRingtone(5, 4). An action code outside
			// 1 to 3 sets nothing but still clears the pending request.
			switch(ringtoneType) {
				case 1:
					setRingtone(audioItemPosition, 1);
					break;
				case 2:
					setRingtone(audioItemPosition, 2);
					break;
				case 3:
					setRingtone(audioItemPosition, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 like the granted path above, using
	 * the remembered position. A denied or cancelled request does nothing, and the pending values
	 * are cleared after every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, 1);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, 2);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, 4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		Dialog d = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		d.show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and that a ringtone request has telephony; the first failure
	 * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the sound type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media

			if (playlist != null) {
				AudioItem selectedAudioItem = null;
				if (playlist.isValidIndex(position)) {
					selectedAudioItem = playlist.getItem(position);
				}
				if (selectedAudioItem != null) {
					if (selectedAudioItem.type.isLiveStream()) {
						String nameString = getRingtoneTypeName(ringtoneType);
						String error = getString(R.string.unable_to_set_live_stream, nameString);
						Toast.makeText(this, error, Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						String error = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, error, Toast.LENGTH_LONG)
								.show();
					} else {
						Context context = this;
						Intent intent = new Intent(context, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG)
						.show();
			}
		} else {

			// No storage
			String nameString = getRingtoneTypeName(ringtoneType);
			String error = getString(R.string.unable_to_set_no_external_storage, nameString);
			Toast.makeText(this, error, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Null or empty messages are dropped; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.action.LOAD",
				null,
				this,
				Radio5560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5560_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.action.SAVE",
				null,
				this,
				Radio5560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5560_playlist.json");
		// The playlist to save goes through the manager's static slot before the service starts,
		// since the intent only carries the file name.
		Radio5560_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying the same name, id, source
	 * and modes as onCreate's resource path, then has the manager fill it from the four resource
	 * arrays and save it. The application context keeps the request independent of this activity
	 * instance.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio5560_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio5560/radio_playlist_163255_130378_5560";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistModeOrDefault();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();

		Radio5560_PlaylistManager.setLastPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5560_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5560_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5560_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5560_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5560_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshSpinner();
	}

	/**
	 * Builds the managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown
	 * while info is fetched. Managed dialogs are created once and reused, so onPrepareDialog fills
	 * them and removeDialog forces a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info dialog
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// Progress dialog while the track info is fetched
			case 3:
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				// Cancelling the progress dialog abandons the fetch and removes the dialog so the
				// next request builds a new one.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = d;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album, year,
		// stream and description sections shows its heading, line and text when its string is
		// non-empty and is hidden otherwise; an empty title falls back to the track_has_no_title
		// text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
				final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				final TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if (trackInfoArtistView != null)
						trackInfoArtistView.setVisibility(View.GONE);
				}
				final View albumDivider = trackInfoView.findViewById(R.id.album_heading);
				final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				final TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.VISIBLE);
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.GONE);
					if (trackInfoAlbumView != null)
						trackInfoAlbumView.setVisibility(View.GONE);
				}
				final View yearDivider = trackInfoView.findViewById(R.id.year_heading);
				final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				final TextView mTrackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.VISIBLE);
					if (mTrackInfoYearView != null) {
						mTrackInfoYearView.setText(trackInfoYear);
						mTrackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.GONE);
					if (mTrackInfoYearView != null)
						mTrackInfoYearView.setVisibility(View.GONE);
				}
				final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.GONE);
					if (trackInfoShoutcastView != null)
						trackInfoShoutcastView.setVisibility(View.GONE);
				}
				final View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				final TextView mTrackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.VISIBLE);
					if (mTrackInfoDescriptionView != null) {
						mTrackInfoDescriptionView.setText(trackInfoDescription);
						mTrackInfoDescriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll to a later pass of the message loop, after
							// the description text set above has been applied, and restores the
							// offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.GONE);
					if (mTrackInfoDescriptionView != null)
						mTrackInfoDescriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {

			final AudioItem audioItem = pendingItem;
			if(audioItem != null) {

				if(audioItem.type.isLiveStream()) {
					String audioUrl = audioItem.uri;
					if(isNewBadHtml(audioUrl)) {

						pendingItem = audioItem;

						StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public void onError(String html, int errorCode) {
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}

				pendingItem = audioItem;
				MetadataListener callback = new MetadataListener() {

					// May run off the main thread, so dialog and field updates are posted to the
					// handler; null metadata leaves artist, album and year empty.
					@Override
					public void onMetadata(final TrackMetadata metadata) {
						// The file's tags fill artist, album and year; tags that could not be read
						// leave them blank.
						trackInfoTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoShoutcast = "";
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoAlbum = metadata != null ? metadata.album : "";
									trackInfoYear = metadata != null ? metadata.year : "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
									Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
								}
							});
						}
					}
				};
				if(audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String filename = audioItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// The asset path is prefixed with the playlist folder when one is set:
						// folder "radio" with uri "a.mp3" opens "radio/a.mp3", while a null or
						// empty folder opens the uri as is.
						if(folderName != null && !"".equals(folderName))
							filename = folderName + "/" + filename;

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String badHtmlUrl) {
		return (badHtmlUrl != null && !badHtmlUrl.equals(lastBadHtml));
	}

	/**
	 * A cached file counts as available only with a connected cache service, a non-empty name and
	 * an existing file at the service's cached path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Shows stream info for an item: clears the fetch state at once, then on the handler swaps the
	 * progress dialog for dialog 2. Artist, album and year are emptied because stream info
	 * supplies none of them.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

		trackInfoTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String title;
					String shoutcastDescription;

					// Real info is told apart from the shared StreamInfo.empty() instance by
					// reference. With a song title, the dialog title becomes item title, two line
					// separators, then the song, for example "Station", blank line, "Song"; the
					// stream section lists status, listeners, peak, maximum and bitrate on five
					// lines.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String EOL = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							title = audioItem.title + EOL + EOL + streamInfo.getSongTitle();
						} else {
							title = audioItem.title;
						}
						String s2 = getString(streamInfo.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String s3 = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						String s4 = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						String s5 = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						String s6 = getString(
								R.string.metadata_bitrate,
								streamInfo.bitrate
						);
						shoutcastDescription = s2 + EOL + s3 + EOL + s4 + EOL + s5 + EOL + s6;
					} else {
						title = audioItem.title;
						shoutcastDescription = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String bad7HtmlUrl = audioItem.uri;
					// The analytics label depends on whether this item's URL still differs from
					// lastBadHtml.
					String isNewBad7Html = Radio5560.this.isNewBadHtml(bad7HtmlUrl) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", isNewBad7Html);
				}
			});
		}
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, 0
	 * with no playlist. Pause and stop forward the service's own actions. Previous and next go to
	 * the service when it plays this playlist, otherwise only move the local cursor and rebind
	 * rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action,
						null,
						this,
						audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
				startService(intent);
				// Both return values are discarded; only the logEvent call records anything.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio5560");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action,
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action,
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action,
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action,
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG)
						.show();
			}
		}

		// Shuffle mode button
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}

		// Single or continuous playback mode button
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or no
			// mode the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE with a synchronous commit, and toasts the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates both the local playlist and the service's playlist, which may be the same object,
	 * then stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist activePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Lowercases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String thisPlaylist = "Radio".toLowerCase();
		return thisPlaylist + "_event";
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered in progressActionPending for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean animateRefreshIcon = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			animateRefreshIcon = false;
		}
		progressActionPending = animateRefreshIcon;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActionPending = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and current index in this
	 * activity's private preferences; -1, meaning no row is fully visible, is stored as 0.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as both listeners and the radio row
	 * layout, or hands the adapter the new playlist. It then scrolls to the stored row and
	 * performs any pending auto-play once the service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			Context context = this;
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					context,
					Radio5560.this,
					Radio5560.this,
					playlist,
					R.layout.audio_list_row_radio5560);
			recyclerView.setAdapter(adapter);
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An auto-play track starts only when the service is stopped, or paused on another
			// playlist; for example, paused on this same playlist, nothing restarts, yet the
			// request is still cleared.
			if (autoPlayTrack >= 0) {

				Playlist activePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(activePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Without any auto-play request, the method returns before touching
					// autoPlayPending.
					return;
				}

				Playlist activePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(activePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Selects the track on the local playlist, then plays it through the service when the adapter
	 * has an item at that index and the service is bound. The adapter must exist, so refreshList
	 * has to have run first.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the title view makes the next updatePlaybackUi look it up again and take
			// the service's now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent and the UI
			// update waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * False when either the service or the local playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				return (playlist.isSameAs(activePlaylist));
			}
		}
		return false;
	}

	// Hands the given playlist to the audio service, keeping the active track selected on it
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service's playlist matches the current one, its index is kept. Otherwise a
		// different playlist makes the method return without any hand-off; an equal one carries
		// the track over: its index is reused when that slot holds the service's current item,
		// else the item is searched in the new playlist by identity and then by URI. For example,
		// active index -1 with the current item found at 2 selects 2.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = activePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							// Find the current audio item on the new playlist
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Player preferences live in one fixed-name private file, shared by setRepeatMode and
	 * setPlaylistMode.
	 */
	private SharedPreferences getPlayerPreferences() {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev130378.app163255.AudioActivity",
				Context.MODE_PRIVATE
		);
		return preferences;
	}

	/**
	 * Shuffle mode comes from the local playlist first, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistModeOrDefault() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Before Android M no runtime grant exists for writing system settings, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * Remembers the action and position, then asks the user to open the system write-settings
	 * screen for this package; the answer returns to onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int audioItemPosition) {
		pendingRequestCode = ringtoneType;
		pendingRequestExtra = audioItemPosition;

		DialogInterface.OnClickListener onClickListener =new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
						final int REQUEST_CODE_CHANGE_SETTING = 50;
						startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTING);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClickListener,
				onCancelListener
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen with permission granted re-runs the ringtone flow
		// with the remembered values, which may still ask for storage permission; without it the
		// pending request is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
					startSetRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Radio5560.super.onBackPressed();
	}

	/**
	 * Menu items carry the track position as item id and the action as group id, as built in
	 * onCreateTrackContextMenu; for example group 3 with id 5 starts the alarm flow for track 5.
	 * An id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			// Set as notification sound
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Share
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					String text;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildTrackDescription(audioItem);
							if (text.length() == 0) {
								String selection = AppNameResolver.getAppName(this, themeResId);
								text = getString(R.string.listening_to, selection);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							String error = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, error, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						String error = getString(R.string.error_no_playlist);
						Toast.makeText(this, error, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because preparing that
						// dialog reads it to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Play
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();

				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio5560");
				break;

			// Pause
			case 16:
				// Pause and stop only act when the chosen row is the current track of the playlist
				// the service holds.
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action,
								null,
								this,
								audioService.getClass()
						);
						startService(intent);
					}
				}
				break;

			// Stop
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getStopAction();
						Intent intent = new Intent(action,
								null,
								this,
								audioService.getClass()
						);
						startService(intent);
					}
				}
				break;
			// Enable caching
			case 18:
				// If the row is the service's current track, the player is reset and its cache
				// progress zeroed; otherwise progress is zeroed only with a connected cache
				// service. Rows are rebound only when something was updated.
				boolean updated = false;
				if (audioService != null && playlist != null) {
					boolean playlistIsPlayingOrQueued = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					if (playlistIsPlayingOrQueued) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
				}

				if(updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Disable caching
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Download file
			case 12:
				// Only downloadable items that are not live streams are queued, directly through
				// the cache service when connected, otherwise through a DOWNLOAD intent with
				// autoplay off.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Delete file
			case 19:
				// Deletion goes through the connected cache service or, without one, a DELETE
				// intent carrying the item's URI.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Download, then play
			case 11:
				// Builds a PLAY intent for AudioService carrying the track index, player type,
				// playlist id, manager prefix, title, and a PendingIntent that reloads the saved
				// playlist file. Both PendingIntents get fresh IdGenerator request codes so they
				// are not merged with earlier ones, and the download then runs with autoplay on.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							String prefix = "com.mivorio.dev130378.app163255";
							int requestCode = IdGenerator.next();
							Playlist activePlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent(prefix + ".audio.action.PLAY", null, Radio5560.this, AudioService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
							if (activePlaylist != null) {
								intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", activePlaylist.id);
							}
							intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio5560_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
							}
							Intent serviceIntent = Radio5560_PlaylistManager.buildLoadIntent(Radio5560.this, "Radio5560_playlist.json");
							intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Radio5560.this, IdGenerator.next(), serviceIntent, 0));
							int flags = 0;
							final PendingIntent autoplayIntent = PendingIntent.getService(Radio5560.this, requestCode, intent, flags);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Context context = getApplicationContext();
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio5560");
							} else {
								String error = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(Radio5560.this, error, Toast.LENGTH_LONG)
										.show();
								// Returning here gives the same true result as the normal end of
								// the method.
								return true;
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds share text: title plus a parenthesised list of album, artist and year, skipping empty
	 * ones, then the URI when shareable. For example title "Song", album "A", no artist and year
	 * "1999" gives "Song (A, 1999)". Without a title the URI is used, and the result is always
	 * wrapped by the listening_to string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String albumMetadata = audioItem.album;
				String artistMetadata = audioItem.artist;
				String shoutcastMetadata = audioItem.year;
				boolean hasAlbumMetadata = (albumMetadata != null && albumMetadata.length() > 0);
				boolean hasArtistMetadata = (artistMetadata != null && artistMetadata.length() > 0);
				boolean hasShoutcastMetadata = (shoutcastMetadata != null && shoutcastMetadata.length() > 0);
				if (hasAlbumMetadata || hasArtistMetadata || hasShoutcastMetadata) {
					String description = title + " (";
					if (hasAlbumMetadata) {
						description = description + albumMetadata;
						if (hasArtistMetadata) {
							description = description + ", " + artistMetadata;
						}
						if (hasShoutcastMetadata) {
							description = description + ", " + shoutcastMetadata;
						}
					} else if (hasArtistMetadata) {
						description = description + artistMetadata;
						if (hasShoutcastMetadata) {
							description = description + ", " + shoutcastMetadata;
						}
					} else if (hasShoutcastMetadata) {
						description = description + shoutcastMetadata;
					}
					title = description + ")";
				}
				if (audioItem.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Picks up the service once bound: updates the UI, starts blinking if paused on this playlist,
	 * then reconciles playlists. An empty service gets this playlist; an equal one is adopted so
	 * both sides share one instance; a different one is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if(blinkRunnable != null) {
						blinkRunnable.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {

					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// Auto-play follows refreshList's rules: a requested track only when the service
				// is stopped or paused elsewhere, otherwise track 0 if autoPlayPending; both
				// requests are cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Once the cache service connects, it selects the shared cache list file and then merges this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Load the cache list
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio5560_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			serviceTask = null;
		}
	};

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds and resets the bind flags so onStart binds again, and unregisters receivers with
	 * their fields nulled for re-registration. Cached views are dropped, the progress loop and
	 * blinking stop with the time left visible, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio5560_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		hideRefreshSpinner();
	}

	/**
	 * Cancels any info fetch so its callbacks do not reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions not fully handled here fall through to super; shuffle items deliberately report
	 * unhandled after applying the mode, and repeat items count as handled only with a playlist.
	 * Go-to-current scrolls the service's current index to the top.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isHandled = true;
		if (id == R.id.goto_current_track) {
			if (isPlayingThisPlaylist() && audioService.hasTrack()) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			isHandled = true;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			isHandled = false;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			isHandled = false;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				isHandled = true;
			} else {
				isHandled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				isHandled = true;
			} else {
				isHandled = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				isHandled = true;
			} else {
				isHandled = false;
			}
		} else if (id == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio5560");
			Analytics.trackEvent("Radio", "Refresh", null);
		} else if (id == R.id.share) {
			// Share text prefers the service's now-playing text and item URI; without a service
			// track it uses the local current item, and with nothing it falls back to the app name
			// inside listening_to.
			String voicePrompt = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					voicePrompt = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					String url = audioItem.uri;
					// The separating space is added only when text already precedes the URI.
					if (voicePrompt.length() > 0) {
						url = " " + url;
					}
					voicePrompt = voicePrompt + url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				voicePrompt = buildTrackDescription(currentItem);
			}
			if (voicePrompt.length() == 0) {
				String selection = AppNameResolver.getAppName(this, themeResId);
				voicePrompt = getString(R.string.listening_to, selection);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, voicePrompt);
			startActivity(intent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action,
						null,
						Radio5560.this,
						audioService.getClass()
				);
				startService(intent);
			}
		} else {
			isHandled = false;
		}
		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * The share item is forced into the action bar with its icon when shareMenuVisible is set,
	 * otherwise removed. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.radio_list_options_menu;
		inflater.inflate(menuId, menu);
		boolean shareVisible = shareMenuVisible;
		if (shareVisible) {
			int itemId = R.id.share;
			MenuItem item = menu.findItem(itemId);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconResId = R.drawable.ic_share_black_24dp;
					item.setIcon(iconResId);
				}
			}
		} else {
			int itemId = R.id.share;
			menu.removeItem(itemId);
		}
		if (needRefreshAction) {
			int itemId = R.id.refresh;
			refreshItem = menu.findItem(itemId);
			if (progressActionPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			int itemId = R.id.refresh;
			menu.removeItem(itemId);
		}
		boolean res = super.onCreateOptionsMenu(inflater, menu, true);
		return res;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up views and the playlist. broadcastManager is created first because onStart registers
	 * receivers through it. An expandable playlist is loaded from file; any other is built
	 * straight from resource arrays. While the manager is already loading, no new load starts and
	 * the spinner reappears if an expansion is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio5560_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in the radio_controls layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean recreating = false;
		boolean wasShowingTrackInfo = false;

		if (themeResId == -1) {
			themeResId = AppNameResolver.resolveId(this);}

		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item marks the activity as recreating mid-fetch, which later
			// changes the load age.
			pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			if (pendingItem != null) {
				recreating = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Auto-play is read only on a fresh start, so rotation does not restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (!Radio5560_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio5560_track_types,
					R.array.Radio5560_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally one day, 24*60*60*1000 = 86,400,000 ms; 0 when a track info dialog or a
				// pending fetch is being restored.
				long maxAgeMillis = (!showingTrackInfo && !recreating ? 24 * 60 * 60 * 1000 : 0);
				loadPlaylistFile(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio5560/radio_playlist_163255_130378_5560";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Radio5560_track_files,
						R.array.Radio5560_track_titles,
						R.array.Radio5560_track_descriptions,
						R.array.Radio5560_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistModeOrDefault();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio5560_track_types,
						R.array.Radio5560_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5560_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Starts with the toolbar theme's text color until onToolbarSwatchReady supplies the body
		// text color.
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putSerializable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view just before saving, so rotation
		// restores where the user left it.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * For an expandable playlist, refreshes ads and acts on the manager's last status: EXPANDED
	 * expands again, SAVED reloads with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio5560_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving list position and current track here lets refreshList scroll back to the same row
	 * next time.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Adds one item per enabled action with the action code as group and the track position as
	 * item id, which onContextItemSelected decodes; nothing is added for invalid positions. The
	 * ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone
				);
			}
			if (notificationSoundEnabled) {
				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmSoundEnabled) {
				menu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (shareEnabled) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Negative positions are ignored; otherwise the tapped track plays and a play event is logged.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio5560");
	}
}
