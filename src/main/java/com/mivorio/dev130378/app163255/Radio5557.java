/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService, and keeps the
 * on-screen controls in step with what that service reports. The playlist is built directly from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio5557_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback commands go to the service as intents through startService.
 * State, position and now-playing text return through AudioServiceReceiver, which acts only while
 * the service holds this screen's playlist. Each row's context menu offers track info (fetched in
 * background tasks behind progress dialog 3, then shown in dialog 2), setting a sound after
 * permission checks, sharing, and cache actions. The service binding and the receivers exist only
 * between onStart and onStop.
 */
package com.mivorio.dev130378.app163255;

import android.Manifest;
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

public class Radio5557 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean initialized = true;

	/**
	 * Shared by every instance of this screen; isParentReachable is its only user here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * The list of tracks; refreshList gives it a PlaylistAdapter, and many handlers redraw it
	 * through notifyDataSetChanged after changing playlist or cache state.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used to save the first fully visible row in savePlaybackState and to scroll back to it
	 * in refreshList, and to jump to the current track from the menu.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only while the refresh action is in the options menu; while it is null,
	 * startRefreshAnimation can only set startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts
	 * the spinner and clears it. It is saved in the instance state so the spinner comes back after
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the menu; onCreate sets it true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (2) is up; onPrepareDialog fills the dialog only when it is
	 * set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle; it is saved and restored so the title line survives
	 * recreation, and the Stopped handling compares against it.
	 */
	private String statusText;


	/**
	 * Set when the activity hands over a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Uri of the last track whose info fetch hit a network error; isNewTrackInfoUrl returns false
	 * for it so a live stream's info dialog opens without fetching again. Volatile keeps writes
	 * visible across threads.
	 */
	volatile String lastBadTrackInfoUrl;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId, and it is later
	 * passed to AppNameResolver.getAppName for share text.
	 */
	int themeColor = -1;


	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null the cache actions in the context menu fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private TrackInfoTask pendingTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set when audioConnection connects and cleared in onDestroy; onServiceDisconnected leaves it
	 * in place, so almost every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * The playlist this screen shows; it may be swapped for the service's own instance or for one
	 * delivered by the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that must be expanded; it decides whether
	 * onStop saves and onRestart reloads through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both the playlist and the service are ready; onCreate starts
	 * it false.
	 */
	private boolean autoPlayPending;
	private boolean audioBound;
	private boolean audioBindRequested;
	/**
	 * Row to play at start-up, read from the "AutoPlayTrack" intent extra on a fresh start; -1
	 * means none, and refreshList or onServiceConnected clears it after one use.
	 */
	private int autoPlayTrack = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Default used until applyColorTheme sets the toolbar text color.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background color reported by onToolbarSwatchReady and painted on the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm. Both pending
	 * fields go back to -1 once the request is carried out or declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Running info fetch; kept so cancelling dialog 3 or destroying the activity can stop it.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * Track whose info is being fetched; saved under "GettingTrackInfo" so a recreated screen
	 * knows a fetch was under way.
	 */
	AudioItem currentTrack;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled on each
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * These four flags decide which entries the track context menu offers; as set here only
	 * sharing is on, and onContextItemSelected checks the same flags again.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Whether the share action is pinned to the toolbar or removed from the options menu.
	 */
	private boolean shareVisible = true;


	/**
	 * Visibility the next blink tick will apply; it flips on every tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity, so its posts run on the main thread; the info-task callbacks use
	 * it to touch dialogs and fields from there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flashes the elapsed-time text while playback is paused. Each tick shows or hides
	 * currentTimeView and flips blinkState; the Paused state starts it, and the other states stop
	 * it and force the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

    /**
     * Contents of the track-info dialog; each is saved and restored with the instance state, and
     * an empty or null section is hidden by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;

	/**
	 * Display rotation recorded at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Builds a row's context menu. The group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back. A position outside the playlist gives an
	 * empty menu; the info entry appears only when the row has a track, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored, so only real rows start playback; playback itself goes
	 * through playTrack.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		// Records a play in the analytics log with this screen's name as label.
		Analytics.trackEvent("Radio", "Play", "Radio5557");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return, a still-pending sound request continues through
	 * applyWithPermission, which then checks storage permission; if the setting was not granted
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					applyWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		// The base class always sees the result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop become intents to the audio service. Previous and next go to the
	 * service only when it holds this playlist; otherwise they move the local cursor and redraw
	 * the list, or warn when there is no playlist. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the play intent so the service plays from
					// this list; player type 3 is set on the service and in the extra alike.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						// Starts from the playlist's current row, or row 0 when there is no
						// playlist.
						trackIndex = playlist.getCurrentIndex();
					}
					streamIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
					streamIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
					startService(streamIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio5557");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlaylistActive being true implies audioService is non-null here.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// No service holds this list, so only the highlighted row moves; nothing
					// starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// getPlaylistMode falls back to the service's mode and then SEQUENTIAL; any mode
				// other than SEQUENTIAL is switched to SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first press turns on
				// ONE_TRACK.
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action; id -1 and unknown groups go
	 * to the base class. An allowed action that cannot complete breaks out and still returns true,
	 * so the menu event counts as consumed. Groups 1 to 3 first need the write-settings grant;
	 * without it the user is sent to the system page, and the request resumes in onActivityResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Remembers the track and shows progress dialog 3; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(id);
					if (track != null) {
						track.type.isLiveStream();
						currentTrack = track;
						showDialog(3);
					}
				}
				return true;
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// applyWithPermission maps menu group 3 (alarm) to sound type 4; groups 1
						// and 2 keep their numbers.
						applyWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			// Builds a plain-text share intent from describeTrack, falling back to the app name
			// when the text is empty.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(id);
						if (track != null) {
							String description = describeTrack(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Downloads a non-live, downloadable track and plays it once cached. Two
			// PendingIntents go along: one that reloads the playlist from its JSON file and one
			// that starts AudioService on this row with player type 3.
			case 11:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one, since intent equality ignores extras and a match would return the
						// old extras.
						int intentCode = IdGenerator.next();
						Playlist playlistCopy = this.playlist;
						String title = track.title;
						Intent showAudioIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
						showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", id);
						showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null) {
							showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlistCopy.id);
						}
						// The manager's preference prefix lets the audio service find this
						// screen's saved playlist.
						showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio5557_PlaylistManager.getPreferencesPrefix());
						if (title != null && !title.isEmpty()) {
							showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
						}
						Intent load = Radio5557_PlaylistManager.createLoadIntent(this, "Radio5557_playlist.json");
						showAudioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
						PendingIntent clickIntent = PendingIntent.getService(this, intentCode, showAudioIntent, 0);
						if (clickIntent != null) {
							// A bound cache service is called directly; otherwise an AUTOPLAY
							// download intent carrying the play PendingIntent goes to the cache
							// service.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, clickIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", clickIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio5557");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			// Queues the download without autoplay, directly or through a DOWNLOAD intent.
			case 12:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the event is consumed and
			// nothing happens.
			case 13:
				if (this.playlist != null && audioCacheService != null) {
					AudioItem track = this.playlist.getItem(id);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			// Both groups simply play the row.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio5557");
				return true;
			// Pause acts only when the service holds this playlist and the row is its current
			// track; autoplay is switched off first so playback does not resume by itself.
			case 16:
				if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			// Stop has the same guard as pause: this playlist in the service and this row current.
			case 17:
				if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			// Clears the saved playback progress for the row. For the service's current track the
			// player is also reset; for other rows a bound cache service is needed. The list is
			// redrawn only when something was reset.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean reset = false;
					if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(id), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getUri(id), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the row's cached file, directly or through a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
    /**
     * Sets up the screen in order: controls stub, buttons, list, theme color, saved state,
     * start-up extra, then the playlist. The playlist is built at once from resources, requested
     * from the playlist manager, or left to arrive from a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio5557_activity_title);

		// The stub is replaced by the radio controls layout; NO_ID lets the inflated root keep the
		// id from its own layout. The stub is hidden if inflation gives nothing.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once; updatePlayPauseButtons repeats the lookup if they are still
		// null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the list itself, so the RecyclerView can skip re-measuring.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppNameResolver.resolveId(this);
		}

		boolean getTrackInfo = false;
		// Restores the info-dialog fields, flags and title; a saved currentTrack marks an info
		// fetch that was under way and later sets the playlist load's max age to 0.
		if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoUrl = savedInstance.getString("LastBad7Html");
			currentTrack = (AudioItem) savedInstance.getSerializable("GettingTrackInfo");
			if (currentTrack != null) {
				getTrackInfo = true;
			}
			this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstance.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstance.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The start-up track is read only on a fresh start, so recreation after rotation does not
		// replay it.
		if (intent != null && savedInstance == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its JSON file and a
		// plain one is built from the resource arrays. When the manager is busy, its result
		// arrives later through PlaylistManagerReceiver.
		if (!Radio5557_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio5557_track_types,
					R.array.Radio5557_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; when an info dialog is shown or pending the max age is
				// 0 instead.
				long maxAge = showingTrackInfo || getTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Context context = this;
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name, source, modes and id as the base playlist in refreshPlaylist, so both
				// ways give a playlist with the same identity fields.
				String prefKey = "Radio5557/radio_playlist_163255_130378_5557";
				builder.name = prefKey;
				builder = builder.fromResources(context,
						R.array.Radio5557_track_files,
						R.array.Radio5557_track_titles,
						R.array.Radio5557_track_descriptions,
						R.array.Radio5557_track_types);
				Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
				builder.source = source;
				// Keeps whatever shuffle mode getPlaylistMode finds; repeat always starts OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				builder.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				builder.repeatMode = repeatMode;
				String name = this.getClass().getName();
				builder.id = name;
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On recreation the saved flags stand; only a fresh start recomputes whether the
			// playlist is expandable. A running expansion shows the spinner, or flags it until the
			// menu exists.
			if (savedInstance == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Radio5557_track_types,
						R.array.Radio5557_track_files);
				needRefreshAction = expandable;
				playlistExpandable = expandable;
			}
			if (Radio5557_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);


		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyColorTheme take the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Dialog 2 shows gathered track info and clears showingTrackInfo when dismissed by OK or
	 * cancel. Dialog 3 is the indeterminate wait shown during a fetch; cancelling it stops the
	 * task, forgets the track and removes the dialog so the next showDialog(3) builds it anew.
	 * Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                return builder.create();
            case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							currentTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the toolbar or removed. Refresh stays only for expandable playlists, and
	 * a spinner requested before the menu existed starts now. The base class receives the inflater
	 * with the flag set to true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * A later ad load refills the same ad container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		currentTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here go to the base class. The shuffle items leave handled false, so after
	 * setting the mode they are also offered to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls the service's current row to the top, or warns when this list is not the
				// one playing or the service has no track.
				if (isPlaylistActive() && audioService.hasTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first so the list can return to it after the expansion
				// redraws it.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio5557");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Share text starts from the service's now-playing text, wrapped in listening_to
			// unless it is empty or the no_track placeholder, and adds the uri when the track is
			// shareable. Without a service track it describes the playlist's current row; as a
			// last resort it names the app.
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioDescription = audioService.getNowPlayingText();
					if (audioDescription != null && audioDescription.length() > 0 && !audioDescription.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, audioDescription);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isShareable()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(i);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves scroll position, player state and current row each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 gets one section per field; an empty field hides its heading, rule and text
	 * together. Dialog 3 starts the info fetch suited to the track and closes itself from
	 * whichever callback fires first.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case 2:
                // Nothing is filled unless the info dialog is meant to be open and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content to move over.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
								public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
			// A live stream asks its server for status through StreamInfoTask, unless its uri just
			// failed with a network error, in which case the dialog opens with empty info. Any
			// other track reads tags from an asset descriptor or from its remote uri.
			case 3:
				final AudioItem track = currentTrack;
				// A missing track closes the wait dialog on the next main-loop turn, after this
				// prepare call finishes, and logs the failure.
				if (track == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					String event = "Error (AudioItem null)";
					Analytics.trackEvent("Radio", "Show Track Info", event);
					break;
				} else if (track.type.isLiveStream()) {
					if (isNewTrackInfoUrl(track.uri)) {
						currentTrack = track;
						StreamInfoTask.ExpandListener trackCallback = new StreamInfoTask.ExpandListener() {

							// -3: the server has no status page, -2: it could not be reached,
							// -1: its page could not be parsed.
							@Override
							public void onError(String html, int errorCode) {
								if (errorCode == -3) {
									onNotAvailable(track);
								} else if (errorCode == -2) {
									onNetworkError(track);
								} else {
									onParseError(track);
								}
							}

							public void onNotAvailable(AudioItem item) {
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
											currentTrack = null;
										}

									});
								}
								String event = "Not Available";
								Analytics.trackEvent("Radio", "Show Track Info", event);
							}

							public void onNetworkError(final AudioItem item) {
								// Recording the uri makes isNewTrackInfoUrl false for it, so the
								// next request opens the dialog without another network attempt.
								lastBadTrackInfoUrl = item.uri;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
											currentTrack = null;
										}

									});
								}
								String event = "Error (Network)";
								Analytics.trackEvent("Radio", "Show Track Info", event);
							}

							public void onParseError(AudioItem item) {
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
											currentTrack = null;
										}

									});
								}
								String event = "Error (Parsing)";
								Analytics.trackEvent("Radio", "Show Track Info", event);
							}

							@Override
							public void onStreamInfo(final StreamInfo streamInfo) {
								showTrackInfo(track, streamInfo);
							}
						};
						// Stored so that cancelling dialog 3 or destroying the activity can stop
						// it.
						StreamInfoTask task = new StreamInfoTask(trackCallback);
						trackInfoTask = task;
						task.execute(track.uri);
					} else {
						// showTrackInfo compares against StreamInfo.empty() by reference, so this
						// value takes its branch with no listener figures.
						StreamInfo streamInfo = StreamInfo.empty();
						showTrackInfo(track, streamInfo);
					}
				} else {
					// Non-live tracks read their own tags; the callbacks mirror the live-stream
					// ones apart from how success is shown.
					currentTrack = track;
					MetadataListener trackCallback = new MetadataListener() {

						public void onNotAvailable(AudioItem item) {
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										currentTrack = null;
									}

								});
							}
							String event = "Not Available";
							Analytics.trackEvent("Radio", "Show Track Info", event);
						}

						public void onNetworkError(final AudioItem item) {
							lastBadTrackInfoUrl = item.uri;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										currentTrack = null;
									}

								});
							}
							String event = "Error (Network)";
							Analytics.trackEvent("Radio", "Show Track Info", event);
						}

						public void onParseError(AudioItem item) {
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										currentTrack = null;
									}

								});
							}
							String event = "Error (Parsing)";
							Analytics.trackEvent("Radio", "Show Track Info", event);
						}

						@Override
						public void onMetadata(final TrackMetadata metadata) {
							// The file's tags fill artist, album and year; tags that could not be
							// read leave them blank.
							trackInfoTask = null;
							currentTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										// The title and description come from the playlist entry,
										// and the stream-stats section is left empty.
										trackInfoTitle = track.title;
										trackInfoShoutcast = "";
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
									}

								});
							}
						}
					};
					// Assets are opened through the playlist folder when one is set: folder
					// "audio" and uri "a.mp3" give "audio/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackCallback);
						trackInfoTask = task;
						try {
							String path = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							currentTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(trackCallback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the pending sound request because applyWithPermission passes it as the
	 * code; 3 (alarm) becomes sound type 4. Other codes go to the base class, and the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * For expandable playlists, reads the manager's status: EXPANDED starts a fresh expansion and
	 * SAVED reloads the file with a 24-hour max age; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio5557_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance was handed over; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Saves the in-progress fetch track, the last failed uri, the info dialog's fields and scroll,
	 * the refresh flags and the title. The scroll position is read from the dialog only while it
	 * is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		if (currentTrack != null) {
			savedInstanceState.putSerializable("GettingTrackInfo", currentTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the audio service, registers the three local receivers and
	 * syncs the controls. Each step is guarded so a repeated onStart neither binds nor registers
	 * twice; onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// audioBindRequested stops a second bind while the first connection is still pending.
		if (!this.audioBound && !this.audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			fileFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, fileFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			fileFilter.addAction("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			fileFilter.addAction("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			fileFilter.addAction("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			fileFilter.addAction("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, fileFilter);
			}
		}

		// Shows the service's state immediately if it is already bound and holds this playlist.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters every receiver. Cached title and seek bar references
	 * are dropped so they are looked up again later; updatePlaybackUi sets the title only when its
	 * reference is null.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio5557_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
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
		// Stops the one-second position updates posted on this view and the blink, leaving the
		// time visible for the next start.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls bar as it is; the text color is applied either way,
	 * and -1 there means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}
	
	@Override
    protected void onUserLeaveHint (){
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
			}
		}
    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, reset repeat to OFF, keep the shuffle mode, pass it to the service and rebind the
     * list; LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion from
     * resources, and EXPANDED or ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds this screen's previous one.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the shuffle mode of the old playlist carries over to
				// the loaded one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio5557_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshList();
					// Saving right after a load writes the reset modes back to the file.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service resumes the blinking time once the loaded list is active.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio5557_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshList();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (message != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant, so the
					// extra must carry one.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback started
     * elsewhere leaves these controls alone. State changes set buttons, seek bar, time and blink,
     * then redraw the list; position, text and error broadcasts update the time or title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
				switch (state) {
					// Preparing shows the new title, shows the pause button early, and resets the
					// position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it is unset or already the
						// no_track placeholder.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
				}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and, through TimeFormatter, the time
                    // text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, a title that is not
                // the placeholder is shown blank, so a stopped player keeps an empty title line.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

	/**
	 * On connect, takes the service from the binder, syncs the controls, and restarts the blink if
	 * paused. It then reconciles playlists: an empty service receives this one, while a service
	 * holding the same playlist lends its instance so both share one cursor. Last it plays a
	 * pending start-up row or row 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist legacyPlaylist = audioService.getPlaylist();
				if (legacyPlaylist == null || legacyPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(legacyPlaylist)) {
					// Adopts the service's instance so cursor moves by either side stay in step,
					// and points the adapter at it.
					playlist = legacyPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(legacyPlaylist);
					}
				}
				// The start-up row plays only when the service is stopped, or paused on another
				// screen's playlist; it is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlaylistActive())) {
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

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}

	};

	/**
	 * On connect the cache service selects its main data file, then merges this screen's own cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio5557_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the pending task along with the bound flag.
			cacheBound = false;
			pendingTask = null;
		}

	};

	/**
	 * Maps sound types 1, 2 and 4 to their names; any other value throws, so alarm requests must
	 * be mapped from 3 to 4 first.
	 */
	private int getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1:
				return R.string.ringtone;
			case 2:
				return R.string.notification_sound;
			case 4:
				return R.string.alarm_sound;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused, as is a ringtone on a device
	 * without telephony; otherwise SetRingtoneService receives the track, the playlist folder and
	 * the type, and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setAudioAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem track = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					track = this.playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						String typeName = getString(getSoundTypeName(soundType));
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", track);
						// playlist is non-null here because the track was taken from it.
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getString(getSoundTypeName(soundType));
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 asks for the toolbar theme's text color; with no toolbar theme the previous color stays.
	 * The accent is taken from the theme relative to that color, and play, pause, stop, title and
	 * time are tinted with the text color.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbar_theme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		accentColor = this.textColor;
		int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbar_theme), this.textColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.textColor);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(this.textColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the request first so onRequestPermissionsResult can finish it, using the sound
	 * request as the permission request code. When the storage permission is missing, a rationale
	 * dialog may come first, and declining it clears the request. When the permission is held, the
	 * sound is set at once, with 3 (alarm) mapped to type 4.
	 */
	private void applyWithPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener persmissionListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio5557.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(message, persmissionListener, cancelListener);
			} else {
				// No rationale needed; request the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// We already have permission, just call immediately;
			switch (permissionType) {
				case 1:
					setAudioAsSound(trackIndex, 1);
					break;
				case 2:
					setAudioAsSound(trackIndex, 2);
					break;
				case 3:
					setAudioAsSound(trackIndex, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service. If the service holds a playlist that neither
	 * matches this.playlist (already the new one at both call sites) nor shares its identity, the
	 * service keeps its own and nothing changes. For the same identity, the service's cursor is
	 * kept when it still points at the service's current item; otherwise the item is found by
	 * value, then by uri. Example: service index -1 and current uri at row 2 of the new list give
	 * row 2.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the playlist so row rendering can
				// reflect it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file if it is no older than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		String filename = "Radio5557_playlist.json";
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.action.LOAD", null, this, Radio5557_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Moves the cursor, then starts the service only if the adapter has an item at the row and the
	 * service is known. The playlist goes to the service with autoplay off, and the play intent
	 * carries the row. Clearing trackTitleView makes the next updatePlaybackUi reload the title.
	 */
	private void playTrack(int position) {
		int shuffledIndex = position;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(shuffledIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio5557.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind; updatePlaybackUi then runs
			// from onServiceConnected.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter or points it at the current playlist, then scrolls to the row saved
	 * under "listIndex". With a known service it consumes a pending start-up row or row-0 request,
	 * returning early when none is pending. A request plays only when the service is stopped, or
	 * paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5557);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
		if (playlist != null && audioService != null) {
			int trackIndex = -1;
			if (autoPlayTrack >= 0) {
				boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: stopped, or paused while holding a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
					trackIndex = autoPlayTrack;
				}
				// The start-up row is cleared whether or not it was played.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
					trackIndex = 0;
				}
			} else {
				return;
			}
			autoPlayPending = false;
			if (trackIndex != -1) {
				playTrack(trackIndex);
			}
		}
	}

	/**
	 * Publishes an empty base playlist, with the same name, id and modes as onCreate's, in the
	 * manager's current slot, then asks the manager to expand the resource arrays into it and save
	 * to the JSON file. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Context applicationContext = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.action.EXPAND", null, applicationContext, Radio5557_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		String prefKey = "Radio5557/radio_playlist_163255_130378_5557";
		builder.name = prefKey;
		Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
		builder.source = source;
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		builder.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		builder.repeatMode = repeatMode;
		String name = this.getClass().getName();
		builder.id = name;
		Playlist basePlaylist = builder.build();
		Radio5557_PlaylistManager.setCurrentPlaylist(basePlaylist);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5557_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5557_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5557_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5557_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5557_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the wait dialog, fills the
	 * info fields and opens dialog 2. Live stream figures become a five-line block: status,
	 * current with unique listeners, peak, maximum, and bitrate.
	 */
	private void showTrackInfo(AudioItem track, StreamInfo streamInfo) {
        trackInfoTask = null;
        currentTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public void run() {
                    removeDialog(3);
                    // Anything but the StreamInfo.empty() reference counts as real server data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String fullTitle = streamInfo.getSongTitle();
                        if (fullTitle.length() > 0) {
                            // With a song playing, the title reads station title, a blank line,
                            // then the song, e.g. "Station", "", "Song".
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        int serverType = streamInfo.online;
                        int currentListeners = streamInfo.currentListeners;
                        int uniqueListeners = streamInfo.uniqueListeners;
                        int bitRate = streamInfo.bitrate;
                        int maxListeners = streamInfo.maxListeners;
                        int peakListeners = streamInfo.peakListeners;
                        String serverTypeMessage;
                        if (serverType != 0) {
                            serverTypeMessage = getString(R.string.metadata_status_online);
                        } else {
                            serverTypeMessage = getString(R.string.metadata_status_offline);
                        }
                        shoutcastBuilder.append(serverTypeMessage).append(lineSeparator);
                        String currentListenersText = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        shoutcastBuilder.append(currentListenersText).append(lineSeparator);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, peakListeners);
                        shoutcastBuilder.append(peakListenersText).append(lineSeparator);
                        String maxListenersText = getString(R.string.metadata_max_listeners, maxListeners);
                        shoutcastBuilder.append(maxListenersText).append(lineSeparator);
                        String bitRateText = getString(R.string.metadata_bitrate, bitRate);
                        shoutcastBuilder.append(bitRateText);
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label notes whether this uri is the last one that failed on
                    // the network.
                    String csResult = isNewTrackInfoUrl(track.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", csResult);
                }
            });
        }
    }

	/**
	 * Stores the first fully visible row (0 when none) plus the playlist's player state and cursor
	 * in this activity's preferences; refreshList reads "listIndex" back. commit writes
	 * synchronously before returning.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						// name() needs a non-null playerState on the playlist.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts this playlist in the manager's current slot, then asks the manager to save it to the
	 * JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5557.PlaylistManager.action.SAVE", null, this, Radio5557_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5557_playlist.json");
		Radio5557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is looked up on first use and kept.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE; a
	 * null or empty text, as the menu items pass, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
		}
		if (editor != null) {
			String key = "REPEAT_MODE";
			String value = repeatMode.name();
			editor.putString(key, value);
			editor.commit();
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's, which may be the same object, and
	 * stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist legacyPlaylist = null;
		if (audioService != null) {
			legacyPlaylist = audioService.getPlaylist();
		}
		if (legacyPlaylist != null) {
			legacyPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
		}
		if (editor != null) {
			String key = "PLAYLIST_MODE";
			String value = shuffleMode.name();
			editor.putString(key, value);
			editor.commit();
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Records the text in statusText before showing it so it survives recreation even when the
	 * view is not found.
	 */
	private void setTrackTitle(String description) {
		statusText = description;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(description);
		}
	}

	/**
	 * One click listener serves both buttons, telling them apart by the which argument; dismissing
	 * by back or outside touch calls the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Empty text is ignored; otherwise the shared Toast gets the new text and is shown again.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator; before the menu
	 * exists the request is kept in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItem refreshItem = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request so a later menu build does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Pause shows only while playing on this screen's playlist and play shows otherwise, so one of
	 * the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylistActive = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
            if (thisPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (thisPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Acts only when the service holds this playlist. Sets the title if its view reference was
	 * cleared, shows the position (-1 reads "0:00"), and while playing restarts the one-second
	 * progressUpdater chain. Removing the earlier post first keeps a single chain running.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String seekTimeText = "0:00";
				if (seekPosition != -1) {
					seekTimeText = TimeFormatter.format(seekPosition);
				}
				setCurrentTimeText(seekTimeText);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * API 23 and later need the runtime write-settings grant; older versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}


    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for a null uri or for the uri that last failed with a network error.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(lastBadTrackInfoUrl);
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs this one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Records the request, then offers the system write-settings page for this package; OK opens
	 * it with request code 50, and Cancel, back or dismissal clear the request. The result returns
	 * to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int permissionType, int trackIndex) {
		this.pendingPermissionType = permissionType;
		this.pendingPermissionTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(message, permissionListener, cancelListener);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present; e.g. title "Song", album
	 * "A", year "1999", no artist gives "Song (A, 1999)". A shareable track gets a space and its
	 * uri; without a title only the uri is used. The result, even an empty one, is wrapped in the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				if (track.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					String url = track.uri;
					description += url;
				}
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					description = track.uri;
				}
			}
		}
		String format = getString(R.string.listening_to, description);
		return format;
	}

	/**
	 * Each tick shows the service position on the seek bar and the time text, and posts itself
	 * again after 1000 ms only while playing, so the chain ends when playback stops. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Without a seek bar the chain is posted on the time view, the view onStop
						// removes it from.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Local playlist's mode first, even if null, then the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Background pass over the playlist that aligns cache records with files on disk and with
	 * playback. The activity field must be set before execute. Downloaded entries stay only on
	 * Wi-Fi with their file present; queued entries are queued again when allowed; playing or
	 * streaming marks move to the service's current track. onPostExecute redraws the list when
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

        Radio5557 activity;

		@Override
		protected final Object doInBackground(Object... arg) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean downloadEnabled = NetworkState.isWifi();
				boolean queueEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared, so no row
					// counts as current.
					AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.matches(currentTrack);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								if (item.downloaded) {
									boolean keep = true;
                                    // Off Wi-Fi a downloaded entry is dropped even when its file
                                    // exists.
                                    if (keep && !downloadEnabled) {
										keep = false;
									}
									if (keep) {
										if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
											keep = false;
										} else {
											File file = new File(activity.audioCacheService.getCachedPath(item.fileName));
											keep = file.exists();
										}
									}
									if (!keep) {
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = true;
                                    if (keep && !downloadEnabled) {
										keep = false;
									}
									if (keep) {
										if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
											keep = false;
										} else {
											File file = new File(activity.audioCacheService.getCachedPath(item.fileName));
											keep = file.exists();
										}
									}
									if (keep) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = item.state;
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									boolean stop = !playlistActive;
									stop = stop || !isCurrentTrack;
									if (stop) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playlistActive && isCurrentTrack) {
								CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								} else {
									status = CacheItem.CacheState.STOPPED;
									// A stopped current track skips the status write and keeps
									// whatever was recorded.
									continue; // Keep the current status
								}
								activity.audioCacheService.setStatus(url, status);
								updated = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								boolean changed = false;
								if (item.downloaded) {
									boolean keep = true;
                                    if (keep && !downloadEnabled) {
										keep = false;
									}
									if (keep) {
										if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
											keep = false;
										} else {
											File file = new File(activity.audioCacheService.getCachedPath(item.fileName));
											keep = file.exists();
										}
									}
									if (!keep) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = true;
                                    if (keep && !downloadEnabled) {
										keep = false;
									}
									if (keep) {
										if (activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
											keep = false;
										} else {
											File file = new File(activity.audioCacheService.getCachedPath(item.fileName));
											keep = file.exists();
										}
									}
									if (keep) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								if (changed) {
									updated = true;
								}
							}
						}
					}
				}
			}
			// The flag goes back boxed and is unboxed in onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			boolean updated = (Boolean)obj;
			// A cancelled pass never redraws, even if it changed records before stopping.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
