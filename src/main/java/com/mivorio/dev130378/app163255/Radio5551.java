/*
 * An Android screen that lists a radio playlist, controls playback through AudioService, and
 * offers per-track actions: download, delete, reset, share, track info, and setting a track as
 * ringtone, notification or alarm sound. Playback commands go to the service as startService
 * intents, while a bound connection gives direct access for state queries and for handing over the
 * playlist. When the resource arrays mark the playlist as expandable, it is loaded or expanded by
 * Radio5551_PlaylistManager, and the results come back as local broadcasts to
 * PlaylistManagerReceiver; otherwise onCreate builds it directly from resources. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds, unregisters and
 * drops cached view references. The playlist, audioService, selectedItem and activeTask fields are
 * shared by the callbacks, the background tasks and the dialog code.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.mivorio.dev130378.app163255.AudioService.PlaybackState;
import com.mivorio.dev130378.app163255.CacheItem.CacheState;
import com.mivorio.dev130378.app163255.Playlist.AdvanceReason;
import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app163255.Playlist.PlaylistSource;
import com.mivorio.dev130378.app163255.Playlist.RepeatMode;
import com.mivorio.dev130378.app163255.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity is the click listener for its own play, pause and stop
 * buttons, and the track-click and context-menu listener that PlaylistAdapter calls back into.
 */
public class Radio5551 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
{

	//region Dialog ids
	private static final int DIALOG_SHOWTRACKINFO = 2;
	private static final int DIALOG_GETTINGTRACKINFO = 3;
	//endregion

	int themeColor = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Holds a sound request (type 1 ringtone, 2 notification, 3 alarm) while the permission or
	 * write-settings dialogs are up; -1 means none is pending. requestSetSound and
	 * requestWriteSettings set it, and onActivityResult and onRequestPermissionsResult consume and
	 * clear it.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index paired with pendingRequestType; both are set and cleared together.
	 */
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private CacheStatusHelper cacheStatusHelper;
	private ImageButton playButton, pauseButton, stopButton;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private TextView timeCurrentView;
	/**
	 * Tracks the cacheConnection binding: set on connect and cleared on disconnect.
	 */
	private boolean cacheBound;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting values for the toolbar tint; applyToolbarTheme replaces them, and onCreate calls it
	 * with -1 to resolve them from the toolbar theme.
	 */
	private int toolbarThemeColor = -0x20000001;
	private int toolbarTextColor = -0x20000001;
	/**
	 * Static, so a single helper is shared by every instance of this screen; isParentReachable
	 * asks it about the "material" parent.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Set only through cacheConnection. While it is null, the download and delete actions fall
	 * back to starting AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set in playerConnection.onServiceConnected and nulled in onDestroy. Most playback paths
	 * check it before sending commands.
	 */
	private AudioService audioService;

	/**
	 * True between onServiceConnected and onStop's unbind (or a disconnect).
	 */
	private boolean serviceBound = false;

	/**
	 * Set when a bind is requested so that onStart does not issue a second bindService while the
	 * first is still connecting; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These three flags gate both the context-menu entries added in onCreateTrackContextMenu and
	 * the handling of groups 1 to 3 in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean alarmSoundEnabled = false;
	/**
	 * Gates the per-track share entry (context group 4) and its handler.
	 */
	private boolean shareEnabled = true;
	private PlaylistManagerReceiver playlistReceiver;

	private static boolean enabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by the blinker on every tick so that the time text alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before refreshMenuItem existed. onCreateOptionsMenu
	 * starts the progress once the item is found, and the flag survives rotation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is true when the playlist is expandable, and
	 * onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;

	/**
	 * A no-argument Handler attaches to the looper of the thread that creates the activity. Task
	 * callbacks post dialog changes through it so that those changes run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Drives the paused-state blink of the time text. Callers start it on Paused and, when
	 * playback resumes or stops, stop it and force the text back to VISIBLE so it is not left
	 * hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once per run, updates the seek bar (when one was found) and the
	 * time text, and reschedules itself 1000 ms later only while the service reports playing.
	 * Pausing or stopping therefore ends the loop without an explicit removal.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the text then shows "0:00"
					// while the seek bar receives the -1 as is.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager
	 * rather than built inline. It decides the load and save paths in onCreate, onRestart and
	 * onStop, and it is kept across rotation.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false. When it is true, the next setupAdapter or service connection
	 * with both playlist and service present plays track 0 once.
	 */
	private boolean autoPlayPending;
	private static final String BUNDLE_KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_GETTINGTRACKINFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEEDREFRESHACTION = "NeedRefreshAction";
	/**
	 * Set while a configuration change retains the instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cancelled and dropped in onStop so that a running sync does not outlive the visible screen.
	 */
	private CacheSyncTask loadTask;

	/**
	 * Root of the inflated track-info layout, kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields are the contents of the track-info dialog. showTrackInfo or the metadata
	 * callback fills them, onPrepareDialog reads them, and they are saved in the bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. While it is non-null the fetch is considered in progress:
	 * it is saved in the bundle, and onCreate treats it like a showing dialog. It is cleared when
	 * results arrive, on cancel, on failure and in onDestroy.
	 */
	AudioItem selectedItem;
	/**
	 * The running info task (stream, asset or remote lookup), kept so that cancelling the progress
	 * dialog or destroying the screen can cancel it.
	 */
	TrackInfoTask2 activeTask;

	private static final String BUNDLE_KEY_ISNEWHTML = "LastBad7Html";
	private static final String BUNDLE_KEY_TRACKINFOTITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACKINFOSCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_TRACKINFOALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACKINFOARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACKINFOYEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACKINFODESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_STATUSTEXT = "StatusText";
	/**
	 * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the last html string that the stream-info task reported on error. isNewHtml compares
	 * stream URLs against it to decide whether to query again. It is volatile so that a write from
	 * a callback thread is visible to readers on other threads.
	 */
	volatile String lastBadHtml;
	private static final String BUNDLE_KEY_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Read from the launching intent only when there is no saved state, so that recreating the
	 * screen does not replay the auto-play request.
	 */
	private static final String INTENT_EXTRA_AUTOPLAYTRACK = "AutoPlayTrack";
	private static final String INTENT_EXTRA_FROMNOTIFICATION = "fromNotification";
	private static final String PLAYLIST_NAME = "Radio5551/radio_playlist_163255_130378_5551";
	private static final String PLAYLIST_FILE = "Radio5551_playlist.json";
	/**
	 * The cache connection selects CACHE_FILE and then asks the service to load and merge
	 * CACHE_OLDFILE.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_OLDFILE = "Radio5551_cache.dat";
	/**
	 * Track to start once both the playlist and the service are available; -1 means none.
	 * Whichever of setupAdapter or onServiceConnected runs with both present consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation recorded in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Last text put in the title view, saved in the bundle. The Stopped handling compares it with
	 * the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		// Delegates to the shared static ActivityHelper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5551_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Request code 50 is the write-settings screen that requestWriteSettings opens. The result
		// code is ignored, and canWriteSettings re-checks the real permission. If it was granted
		// and a request is pending, requestSetSound runs again, which now also checks storage
		// permission; if not, the pending request is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestType != -1
							&& pendingTrackIndex != -1) {
						requestSetSound(pendingRequestType,
								pendingTrackIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the play, pause, stop, prev, next, shuffle and repeat controls. Play, pause and stop
	 * send intents only when the service is connected; prev and next change only the local
	 * playlist cursor when the service is not playing this list.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Before play, the screen hands its own playlist to the service along with
						// player type 3, the same value sent below as the PLAYER_TYPE extra.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// With no playlist, the play intent asks for index 0.
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra(INTENT_EXTRA_TRACK_INDEX, trackIndex);
						intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
						startService(intent);
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio5551");
						// Returns instead of breaking, so the analytics event is logged only when
						// a play intent was actually sent.
						return;
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// When the service holds this playlist, the service itself steps back and its
					// broadcasts update the UI. Otherwise only the local cursor moves and the rows
					// are redrawn, with no playback started.
					if (isCurrentPlaylistPlaying()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							// MANUAL is passed so the playlist can tell a user step from an
							// automatic end-of-track advance.
							playlist.advance(AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// Toggle: from SEQUENTIAL the mode goes to SHUFFLE, and from any other mode it
					// goes back to SEQUENTIAL.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. Without a playlist the
					// current mode reads as OFF, so the first tap selects ONE_TRACK, and
					// setRepeatMode still updates the service and the stored preference.
					RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
					if (repeatMode != null) {
						switch (repeatMode) {
							case ALL_TRACKS: {
								setRepeatMode(RepeatMode.OFF,
										getString(R.string.repeat_is_off));
								break;
							}
							case ONE_TRACK: {
								setRepeatMode(RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
								break;
							}
							case OFF: {
								setRepeatMode(RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
								break;
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Builds the analytics event name from the lower-cased activity type.
	 */
	private static String buildEventName() {
		return ("Radio".toLowerCase() + "_" + "event");
	}

	@Override
	public final void onTrackClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a detached row, are
		// ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(
				"Radio",
				"Play", "Radio5551");
	}

	/**
	 * Moves the cursor to pos, fetches the row's AudioItem from the adapter (assumed to be a
	 * PlaylistAdapter), and asks the service to play that index. Nothing is sent when the adapter
	 * has no item there or the service is not connected.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem newTrack = null;
		if (adapter != null) {
			newTrack = (AudioItem) ((PlaylistAdapter) adapter).getItem(pos);
		}
		if (newTrack != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Clears the service's auto-play before the explicit play request, as the other
				// service hand-offs in this class do.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(INTENT_EXTRA_TRACK_INDEX, pos);
				startService(intent);
				// updatePlaybackUi sets the title only while trackTitleView is null, so clearing
				// it here makes the next refresh pull the new now-playing text from the service.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// If not yet bound, the bind reuses the play intent, and onServiceConnected
					// then refreshes the UI; otherwise the UI is refreshed right away.
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info task keeps its callback from posting dialogs to a destroyed screen.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		selectedItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share: {
				// Share text prefers the service's now-playing title, skipped when it equals the
				// no_track string, followed by the track URI when the item is shareable. Example:
				// now playing "Song A" with shareable URI u gives listening_to("Song A") + " " +
				// u. If the service has no track, the current playlist item is used, and an empty
				// result falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0) {
						if (!songTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, songTitle);
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isShareable()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String sn = AppNameResolver.getAppName(this, themeColor);
					shareText = getString(R.string.listening_to, sn);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Refresh saves the scroll and player state, then forces a fresh expansion.
				// expandPlaylist also starts the refresh progress, which the EXPANDED or ERROR
				// broadcast later ends.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent(
						"Radio", "Refresh", "Radio5551");
				handled = true;

				Analytics.logEvent("Radio",
						"Refresh", null);
				break;
			}
			// The shuffle items leave handled false, so the item is also passed to super and its
			// result is returned.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls so that the service's current index is the top row; without a current
				// track from this playlist, a toast is shown instead.
				if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		// Items not handled here, or handled without setting the flag, go to the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	private static final String INTENT_EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app163255.extra.PLAYER_TYPE";
	private static final String INTENT_EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app163255.extra.TRACK_INDEX";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String INTENT_EXTRA_TITLE = "com.mivorio.dev130378.app163255.extra.TITLE";

	/**
	 * Play action targeted at AudioService directly by the download-and-play PendingIntent, which
	 * may fire when no bound service reference exists.
	 */
	private static final String INTENT_ACTION_PLAY = "com.mivorio.dev130378.app163255.audio.action.PLAY";

	/**
	 * The item id carries the playlist index, and the group id selects the action.
	 * onCreateTrackContextMenu adds groups 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and
	 * 4 (share); the other group ids are handled here too. An id of -1 and unknown groups go to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int dataIndex = item.getItemId();
		if (dataIndex != -1) {
			boolean handled = true;
			int type = item.getGroupId();

			switch (type) {
				case 14:
				case 15: {
					playTrack(dataIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(
							"Radio",
							"Play", "Radio5551");
					break;
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(dataIndex);
						if (track != null
								&& track.isDownloadable()
								&& !track.type
								.isLiveStream()) {
							if (cacheService != null) {
								cacheService
										.queueDownload(track.uri);
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev130378.app163255.extra.FROM_URI",
										track.uri);
								intent.putExtra(
										"com.mivorio.dev130378.app163255.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 11: {
					// Download and Play
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(dataIndex);
						if (track != null && track.isDownloadable()
								&& !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// IdGenerator.next(). With flags 0, asking again with an equal
							// intent and the same code would return the existing PendingIntent
							// with its old extras.
							int notificationId = IdGenerator
									.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = track.title;
							Intent autoPlayIntent = new Intent(
									INTENT_ACTION_PLAY, null,
									this,
									AudioService.class);
							autoPlayIntent.putExtra(
									INTENT_EXTRA_TRACK_INDEX,
									dataIndex);
							autoPlayIntent
									.putExtra(
											INTENT_EXTRA_PLAYER_TYPE,
											3);
							if (currentPlaylist != null) {
								autoPlayIntent.putExtra(
										INTENT_EXTRA_PLAYLIST_ID,
										currentPlaylist.id);
							}
							autoPlayIntent
									.putExtra(
											INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX,
											Radio5551_PlaylistManager.getPrefsName());
							if (trackTitle != null
									&& !trackTitle.isEmpty()) {
								autoPlayIntent.putExtra(
										INTENT_EXTRA_TITLE,
										trackTitle);
							}
							// A nested PendingIntent for the playlist manager's load of
							// PLAYLIST_FILE is packed into the play intent, so the receiver of the
							// play request can reload the playlist.
							Intent loadIntent = Radio5551_PlaylistManager
									.createLoadIntent(this,
											PLAYLIST_FILE);
							PendingIntent loadPendingIntent = PendingIntent
									.getService(
											this,
											IdGenerator
													.next(),
											loadIntent, 0);
							autoPlayIntent
									.putExtra(
											INTENT_EXTRA_PLAYLIST_LOAD_INTENT,
											loadPendingIntent);
							PendingIntent autoPlayPendingIntent = PendingIntent
									.getService(
											this,
											notificationId,
											autoPlayIntent, 0);
							// A null PendingIntent means no download is requested; the user gets
							// the unable-to-start toast instead.
							if (autoPlayPendingIntent != null) {
								if (cacheService != null) {
									cacheService
											.download(
													track.uri,
													false,
													true,
													autoPlayPendingIntent);
								}
								else {
									Intent intent = new Intent(
											"com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev130378.app163255.extra.FROM_URI",
											track.uri);
									intent.putExtra(
											"com.mivorio.dev130378.app163255.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT",
											autoPlayPendingIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent(
										"Radio",
										"Play", "Radio5551");
							}
							else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel Download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist
								.getItem(dataIndex);
						if (track != null) {
							cacheService
									.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(dataIndex);
						if (track != null) {
							if (cacheService != null) {
								cacheService
										.deleteCachedFile(track.uri);
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev130378.app163255.extra.FROM_URI",
										track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 16: {
					// Pause
					if (audioService != null
							&& playlist != null) {
						boolean isCurrentList = playlist
								.isSameAs(audioService
										.getPlaylist());
						if (isCurrentList) {
							boolean isCurrentItem = playlist
									.isCurrentIndex(dataIndex);
							if (isCurrentItem) {
								audioService
										.playerType = 3;
								audioService
										.setAutoPlay(false);
								Intent intent = new Intent(
										audioService.getPauseAction(),
										null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null
							&& playlist != null) {
						boolean isCurrentList = playlist
								.isSameAs(audioService
										.getPlaylist());
						if (isCurrentList) {
							boolean isCurrentItem = playlist
									.isCurrentIndex(dataIndex);
							if (isCurrentItem) {
								audioService
										.playerType = 3;
								audioService
										.setAutoPlay(false);
								Intent intent = new Intent(
										audioService.getStopAction(),
										null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 18: {
					// Reset
					if (audioService != null
							&& playlist != null) {
						boolean isCurrentList = playlist
								.isSameAs(audioService
										.getPlaylist());
						boolean isCurrentItem = false;
						if (isCurrentList) {
							isCurrentItem = playlist
									.isCurrentIndex(dataIndex);
							if (isCurrentItem) {
								audioService
										.playerType = 3;
								audioService
										.setAutoPlay(false);
								audioService
										.resetPlayer();
							}
						}
						if (isCurrentItem) {
							if (cacheService != null) {
								cacheService
										.setProgress(
												playlist.getUri(dataIndex),
												0);
							}
						}
						else {
							if (cacheService != null) {
								cacheService
										.setProgress(
												playlist.getUri(dataIndex),
												0);
							}
						}
						if (isCurrentItem || cacheService != null) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 4: {
					// Per-row share builds the text with buildListeningText for the chosen row,
					// not for the now-playing track.
					String shareText = "";
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selectedItem = playlist
									.getItem(dataIndex);
							if (selectedItem != null) {
								shareText = buildListeningText(selectedItem);
								if (shareText.length() == 0) {
									String sn = AppNameResolver
											.getAppName(this, themeColor);
									shareText = getString(
											R.string.listening_to,
											sn);
								}
								intent = new Intent(
										Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										Intent.EXTRA_TEXT,
										shareText);
							}
							else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 3: {
					// Each sound action checks its enable flag. If the app may write system
					// settings, requestSetSound runs now; otherwise requestWriteSettings first
					// sends the user to the settings screen and remembers the type and index.
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestSetSound(3, dataIndex);
						}
						else {
							requestWriteSettings(3,
									dataIndex);
						}
					}
					break;
				}
				case 2: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestSetSound(2, dataIndex);
						}
						else {
							requestWriteSettings(2,
									dataIndex);
						}
					}
					break;
				}
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetSound(1, dataIndex);
						}
						else {
							requestWriteSettings(1,
									dataIndex);
						}
					}
					break;
				}
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(dataIndex);
						if (track != null) {
							track
									.type
									.isLiveStream();
							selectedItem = track;
							showDialog(DIALOG_GETTINGTRACKINFO);
						}
					}
					break;
				}
				default: {
					handled = false;
				}
			}

			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll and player state are written on every pause, so setupAdapter can restore the list
		// position on the next start.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row (0 when no row is fully visible) as "listIndex" in
	 * the activity's private preferences, plus the player state name and current index when there
	 * is a playlist. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart. If the manager last expanded it, it
		// is expanded again; if it was last saved, it is loaded with a maximum age of
		// 24*60*60*1000 = 86,400,000 ms, one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio5551_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being fetched is saved as Serializable, so onCreate can treat the fetch as
		// still in progress after recreation.
		if (selectedItem != null) {
			outState.putSerializable(BUNDLE_KEY_GETTINGTRACKINFO, selectedItem);
		}
		outState.putString(BUNDLE_KEY_ISNEWHTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWINGTRACKINFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while the info dialog is showing;
		// otherwise the last stored trackInfoScrollY is not re-saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACKINFOSCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACKINFOTITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACKINFOALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACKINFOARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACKINFOYEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACKINFOSHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACKINFODESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_STARTPROGRESSWHENACTIONREADY,
				startProgressWhenReady);
		outState.putBoolean(BUNDLE_KEY_NEEDREFRESHACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_KEY_PLAYLISTISEXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUSTEXT, statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int color) {
		// -1 means no vibrant swatch; the controls keep their background and only the tint is
		// re-derived.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(color);
	}

	/**
	 * Resolves the tint for the controls. A color of -1 means none was given, so the toolbar
	 * theme's text color is used when the theme attribute resolves (non-zero). If that lookup also
	 * fails, toolbarThemeColor keeps its previous value. toolbarTextColor may then be replaced by
	 * the theme's accent color, but the icons and text below are tinted with toolbarThemeColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils
						.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				toolbarThemeColor = color;
			}
		}
		else {
			toolbarThemeColor = color;
		}
		if (color != -1) {
			toolbarTextColor = color;
		}
		else {
			toolbarTextColor = toolbarThemeColor;
		}
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarThemeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarThemeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarThemeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarThemeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarThemeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarThemeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio5551_activity_title);
		// The controls layout must be inflated from the stub before the play, pause and stop
		// buttons are looked up below.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// The inflated layout keeps its own id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppNameResolver.resolveId(this);
		}

		// True when the info dialog was showing or a fetch was in progress before recreation. An
		// expandable playlist is then loaded with max age 0 rather than one day.
		boolean showingDialog = false;
		if (savedInstanceState != null) {
			showingDialog = savedInstanceState
					.getBoolean(BUNDLE_KEY_SHOWINGTRACKINFO, false);
			showingTrackInfo = showingDialog;
			lastBadHtml = savedInstanceState
					.getString(BUNDLE_KEY_ISNEWHTML);
			selectedItem = (AudioItem) savedInstanceState
					.getSerializable(BUNDLE_KEY_GETTINGTRACKINFO);
			// A pending fetch counts as a showing dialog.
			if (selectedItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFOTITLE);
			trackInfoAlbum = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFOALBUM);
			trackInfoArtist = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFOARTIST);
			trackInfoYear = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFOYEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFOSHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(BUNDLE_KEY_TRACKINFODESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(BUNDLE_KEY_TRACKINFOSCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUSTEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(BUNDLE_KEY_STARTPROGRESSWHENACTIONREADY);
			needRefreshAction = savedInstanceState
					.getBoolean(BUNDLE_KEY_NEEDREFRESHACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(BUNDLE_KEY_PLAYLISTISEXPANDABLE);
		}
		Intent intent = getIntent();
		// Auto-play is taken only on a fresh launch, so rotation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(INTENT_EXTRA_AUTOPLAYTRACK,
					-1);
			intent.getBooleanExtra(
					INTENT_EXTRA_FROMNOTIFICATION, false);
		}
		autoPlayPending = false;
		// If the manager is idle, the screen decides between loading an expandable playlist and
		// building a fixed one from the four resource arrays. If the manager is busy, the screen
		// waits for its broadcast, computes the expandable flag only on a fresh start, and shows
		// progress if an expansion is running.
		if (!Radio5551_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio5551_track_types,
					R.array.Radio5551_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingDialog) {
					loadPlaylist(0);
				}
				else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = PLAYLIST_NAME;
				builder = builder.fromResources(this,
						R.array.Radio5551_track_files,
						R.array.Radio5551_track_titles,
						R.array.Radio5551_track_descriptions,
						R.array.Radio5551_track_types);
				// The fixed playlist uses the stored shuffle mode, repeat OFF, and the class name
				// as id, the same fields that expandPlaylist gives the manager's playlist.
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.id = getClass()
						.getName();
				playlist = builder.build();
				setupAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio5551_track_types,
						R.array.Radio5551_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5551_PlaylistManager.isExpanding(this)) {
				beginRefresh();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Managed dialogs are created once per id and reused until removeDialog. The info
			// dialog keeps one inflated view, and onPrepareDialog refills it on each show.
			case DIALOG_SHOWTRACKINFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
			case DIALOG_GETTINGTRACKINFO: {
				// Cancelling the progress dialog cancels the running task and clears selectedItem,
				// so a later save does not restart the fetch. The dialog is then removed so that
				// the next request builds a fresh one.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							selectedItem = null;
							removeDialog(DIALOG_GETTINGTRACKINFO);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem item;
		// The share item is forced into the action bar with its icon when sharing is enabled, and
		// removed otherwise.
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// If a refresh started before the menu existed, startProgressWhenReady is set, and the
		// progress begins as soon as the refresh item is found here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				beginRefresh();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOWTRACKINFO: {
				// Fills each section of the info dialog and hides its heading, divider and text
				// when the value is null or empty. An empty title shows the track_has_no_title
				// string instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView info;
					info = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (info != null) {
						info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					info = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoArtist);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					info = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoAlbum);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					info = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoYear);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					info = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoShoutcast);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					info = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoDescription);
							info.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable, after
								// the scroll view has laid out its new content; it is restored
								// only when a description is shown.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTINGTRACKINFO: {
				final AudioItem selectedItem = this.selectedItem;
				// With no item to fetch, the progress dialog is removed in a posted runnable, so
				// the removal runs after the current showDialog call finishes.
				if (selectedItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTINGTRACKINFO);
							}
						});
					}
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				boolean liveStream = selectedItem.type
						.isLiveStream();
				if (liveStream) {
					String url = selectedItem.uri;
					// A stream whose URL equals the last bad html result is not queried again; it
					// goes straight to showTrackInfo with empty info.
					if (isNewHtml(url)) {
						this.selectedItem = selectedItem;
						StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener() {
							@Override
							public void onStreamInfo(StreamInfo trackInfo) {
								showTrackInfo(selectedItem, trackInfo);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Any html the task returns is kept in lastBadHtml. isNewHtml
								// compares against it, and it survives rotation through the saved
								// state. onStreamInfo(StreamInfo.empty()) follows.
								if (html != null) {
									lastBadHtml = html;
								}
							}
						};
						StreamInfoTask streamInfoTask2 = new StreamInfoTask(callback);
						activeTask = streamInfoTask2;
						streamInfoTask2.execute(url);
					}
					else {
						showTrackInfo(selectedItem, StreamInfo.empty());
					}
				}
				else {
					this.selectedItem = selectedItem;
					// Shared callback for asset and remote files. It clears the task and the item
					// at once, then posts the dialog switch so it runs on the handler's thread.
					MetadataListener callback = new MetadataListener() {

						@Override
						public void onMetadata(final TrackMetadata metadata) {
							// The file's tags fill artist, album and year; tags that could not be
							// read leave them blank.
							activeTask = null;
							Radio5551.this.selectedItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTINGTRACKINFO);
										trackInfoTitle = selectedItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoDescription = selectedItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOWTRACKINFO);
										Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
									}
								});
							}
						}
					};
					if (selectedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						activeTask = task;
						try {
							String url = selectedItem.uri;
							// Asset paths are resolved relative to the playlist folder. Example:
							// folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
							// folder leaves the uri as is.
							String dir = playlist != null ? playlist.folder : null;
							String uri = url;
							if (dir != null && !"".equals(dir)) {
								uri = dir + '/' + url;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor assetFileDescriptor = assets.openFd(uri);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							activeTask = null;
							this.selectedItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTINGTRACKINFO);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						activeTask = task;
						task.execute(selectedItem.uri);
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START action and player type 3. The serviceBinding flag keeps a repeated
		// onStart from binding twice while a connection is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
			bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// it, so start/stop cycles pair up.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
		// Refreshes the controls from the service when it is already bound; a new bind refreshes
		// them later in onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio5551_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Both binding flags are cleared together, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The view references are dropped, so the next setters look the views up again. The
		// progress loop and blink are stopped, and the time text is left visible.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView
						.setVisibility(View.VISIBLE);
			}
		}
		endRefresh();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		// The row's position becomes each item id, and the group id names the action that
		// onContextItemSelected dispatches on. Invalid positions get no menu entries.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem fromTrack = playlist
					.getItem(pos);
			if (fromTrack != null) {
				menu.setHeaderTitle(fromTrack.title);
				menu.add(
						6,
						pos, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry appears only on devices that report a phone radio.
			if (ringtoneEnabled && isCellular()) {
				menu.add(
						1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(
						2, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(
						3, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						4, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// True when the TelephonyManager is missing or reports any phone type other than NONE.
		// Example: a device without a radio reporting PHONE_TYPE_NONE returns false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Background reconciliation of cache records with the files on disk and with the service's
	 * playback state. It returns whether any record changed, and onPostExecute then redraws the
	 * rows. The activity field must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio5551 activity;

		protected void onCancelled() {
		}

		protected Object doInBackground(Object... arg0) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null) {
				// Cached files count as usable only on Wi-Fi. Elsewhere every downloaded record is
				// marked not downloaded, and DOWNLOADED states go to NONE.
				boolean allowCache = NetworkState.isWifi();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentList = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (currentList) {
						currentTrack = activity.audioService
								.getCurrentItem();
					}
					else {
						// For a playlist other than the service's, an empty item stands in as the
						// current track, so no row is treated as current.
						currentTrack = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = false;
							isCurrentTrack = track
									.matches(currentTrack);
							if (activity.cacheService.isTracked(uri)) {
								// A downloaded record keeps its flag only if its file name is
								// non-empty and the cached path exists.
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.downloaded) {
									boolean okToUse = false;
									if (allowCache) {
										if (activity.cacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											okToUse = new File(
													activity.cacheService
															.getCachedPath(item.fileName))
													.exists();
										}
									}
									if (!okToUse) {
										activity.cacheService
												.setDownloaded(
														uri, false);
										updated = true;
									}
								}
								else {
									CacheState status = item.state;
									// A record in DOWNLOADED state without the flag gets the flag
									// when its file exists, and otherwise drops to NONE.
									if (status == CacheState.DOWNLOADED) {
										boolean okToUse = false;
										if (allowCache) {
											if (activity.cacheService != null
													&& item.fileName != null && item.fileName.length() > 0) {
												okToUse = new File(
														activity.cacheService
																.getCachedPath(item.fileName))
														.exists();
											}
										}
										if (okToUse) {
											activity.cacheService
													.setDownloaded(
															uri, true);
										}
										else {
											activity.cacheService
													.setStatus(uri,
															CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheState cacheState = item.state;
								// QUEUED records are queued again when downloads are allowed. A
								// PLAYING or STREAMING record that is not the service's current
								// track is reset to STOPPED.
								if (allowDownload
										&& cacheState == CacheState.QUEUED) {
									if (track.isDownloadable()) {
										if (!track.type
												.isLiveStream()) {
											activity.cacheService
													.queueDownload(track.uri);
										}
									}
								}
								else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									if (!currentList
											|| !isCurrentTrack) {
										activity.cacheService
												.setStatus(uri,
														CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track mirrors the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change while
							// stopped.
							if (currentList && isCurrentTrack) {
								CacheState status = null;
								if (activity.audioService
										.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheState.STREAMING;
									}
									else {
										status = CacheState.PLAYING;
									}
								}
								else if (activity.audioService
										.isPaused()) {
									status = CacheState.PAUSED;
								}
								if (status != null) {
									activity.cacheService
											.setStatus(uri, status);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service connection only the file checks run; playback states are
					// left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;

							if (activity.cacheService.isTracked(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.downloaded) {
									boolean okToUse = false;
									if (allowCache) {
										if (activity.cacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											okToUse = new File(
													activity.cacheService
															.getCachedPath(item.fileName))
													.exists();
										}
									}
									if (!okToUse) {
										activity.cacheService
												.setDownloaded(
														uri, false);
										updated = true;
									}
								}
								else {
									CacheState status = item.state;
									if (status == CacheState.DOWNLOADED) {
										boolean okToUse = false;
										if (allowCache) {
											if (activity.cacheService != null
													&& item.fileName != null && item.fileName.length() > 0) {
												okToUse = new File(
														activity.cacheService
																.getCachedPath(item.fileName))
														.exists();
											}
										}
										if (okToUse) {
											activity.cacheService
													.setDownloaded(
															uri, true);
										}
										else {
											activity.cacheService
													.setStatus(uri,
															CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled sync skips the redraw even when records changed.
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

	/**
	 * On connect, the screen stores the service, refreshes the controls, and starts the blink if
	 * this list is paused. It then reconciles playlists and applies any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name,
									   IBinder iservice) {
			audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					PlaybackState state = audioService
							.getState();
					if (state == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// When the service already holds the same playlist, the screen adopts the
						// service's instance, so cursor moves made by the service are seen by the
						// adapter.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// If the service's playlist is missing or empty, the service gets this
					// screen's playlist instead.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrackIndex >= 0) {
					// Auto-play starts the requested track only when the service is stopped, or
					// paused on a different playlist, so a paused track of this list is not
					// restarted. The request is dropped either way.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name,
									   IBinder iservice) {
			// The service reference comes from the binder's serviceRef. CACHE_FILE is selected
			// first, then the service is asked to load and merge CACHE_OLDFILE.
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile(CACHE_FILE);
			cacheService.loadAndMerge(CACHE_OLDFILE);
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusHelper = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless this screen's playlist is the one the
			// service holds.
			boolean currentList = isCurrentPlaylistPlaying();
			if (!currentList) {
				return;
			}
			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra(
						INTENT_EXTRA_PLAYER_TYPE, 0);
				// valueOf throws when the state extra is null or names no PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(s);
				switch (state) {
					default: {
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView
										.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						// On Stopped the seek bar and time are reset. The title is blanked unless
						// it already shows the no_track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView
										.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService
									.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView
										.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
				}
				// Each state change redraws the rows, so row indicators follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev130378.app163255.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra(
							"com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, incoming text is blanked
				// unless the title shows no_track. Example: stopped with the title showing "Song
				// A", a new "Song B" becomes "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						boolean shouldSkipText = false;
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null) {
								shouldSkipText = !statusText
										.equals(getString(R.string.no_track));
							}
							if (shouldSkipText) {
								text = "";
							}
						}
					}
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// allowSync is decided against the playlist shown before the replacement: it is
				// true when the service has no playlist or holds the same one.
				boolean allowSync = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null
							|| serviceList.isSameAs(playlist)) {
						allowSync = true;
					}
				}
				// A loaded playlist starts with repeat OFF and takes the shuffle mode read from
				// the previous playlist or the service.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio5551_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					// After a load the playlist is saved back and handed to the service. Its
					// paused state restarts the blink.
					savePlaylist();
					if (allowSync) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							PlaybackState state = audioService
									.getState();
							if (state == PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to a fresh expansion from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, but without the save (the expand request already
				// asked the manager to save) and always ending the refresh progress.
				boolean allowSync = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null
							|| serviceList.isSameAs(playlist)) {
						allowSync = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio5551_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (allowSync) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				endRefresh();
			}
			else if ("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status string that names no PlaylistStatus constant.
					// Only ERROR_EXPANDING affects the UI, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
						default:
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							endRefresh();
							break;
						}

					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Carries the service's current track and state over to the given playlist
	// and hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a connected service or a loaded playlist, nothing happens. A service with no
		// playlist receives the loaded one directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist livePlaylist = audioService
					.getPlaylist();
			if (livePlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the one shown, a new cursor is chosen only
				// if the service's list is the same playlist as the loaded one; otherwise the
				// method returns without handing it over.
				if (!livePlaylist
						.matches(playlist)) {
					if (!livePlaylist
							.isSameAs(loadedPlaylist)) {
						return;
					}
					int currentIndex = livePlaylist
							.getCurrentIndex();
					boolean keepCurrent = false;
					// The live index is kept when its item is the service's current item.
					// Otherwise the service's current item is looked up in the loaded list, first
					// by equality and then by URI. Example: the current URI sits at index 5 of the
					// loaded list, so 5 becomes its current index; -1 leaves the index unchanged.
					if (currentIndex != -1) {
						AudioItem liveCurrent = livePlaylist
								.getItem(currentIndex);
						AudioItem newCurrent = audioService
								.getCurrentItem();
						if (AudioItem
								.areSame(liveCurrent,
										newCurrent)) {
							keepCurrent = true;
						}
					}
					int position = -1;
					if (!keepCurrent) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							position = loadedPlaylist
									.indexOf(currentItem);
							if (position == -1) {
								position = loadedPlaylist
										.indexOfUri(currentItem.uri);
							}
						}
					}
					else {
						position = currentIndex;
					}
					if (loadedPlaylist
							.isValidIndex(position)) {
						loadedPlaylist
								.setCurrentIndex(position);
					}
				}
				// Copies the service's playback state into the loaded playlist before handing it
				// over.
				loadedPlaylist.playerState = audioService
						.getState();
			}
			audioService
					.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE with the given maximum age. The result comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.LOAD", null, this,
				Radio5551_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.SAVE", null, this,
				Radio5551_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is published through the manager's static slot before the SAVE intent is
		// sent, because the intent carries only the file name.
		Radio5551_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio5551_PlaylistManager.class);
		// The manager is seeded with an empty playlist carrying name, source, modes and id. The
		// resource ids then tell it what to fill in, and SAVE_AFTER_EXPANDING makes it write the
		// file afterwards.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass()
				.getName();
		Radio5551_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio5551_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio5551_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio5551_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio5551_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefresh();
	}

	private void setTitleText(String text) {
		// statusText is updated even when the view is missing, so the saved state still holds the
		// latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist. With a track, it shows the position (or
		// "0:00") and, while playing, restarts the one-second progress loop.
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Pending updater runs are removed first, so only one progress loop
							// runs at a time.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(
									progressUpdater, 1000);
						}
					}
				}
				else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService
						.isPlaying());
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
	 * saved scroll row and applies pending auto-play with the same rules as onServiceConnected. If
	 * the service is not connected yet, the request waits for the connection.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
			                                                 this,
				                                                 playlist,
			                                                 R.layout.audio_list_row_radio5551));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					Playlist faveList = audioService.getPlaylist();
					boolean currentList = playlist.isSameAs(faveList);
					if (audioService.isStopped()) {
						playTrack(autoPlayTrackIndex);
					}
					else if (audioService.isPaused()) {
						if (!currentList) {
							playTrack(autoPlayTrackIndex);
						}
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					Playlist faveList = audioService.getPlaylist();
					boolean currentList = playlist.isSameAs(faveList);
					if (audioService.isStopped()) {
						playTrack(0);
					}
					else if (audioService.isPaused()) {
						if (!currentList) {
							playTrack(0);
						}
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private void beginRefresh() {
		// Expands the refresh item as an action view. Before the menu exists, it only sets
		// startProgressWhenReady so that onCreateOptionsMenu can start the progress later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void endRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Clears the task and the item at once, then posts the dialog switch to the handler.
	 * Live-stream details are composed into the title and the shoutcast section, while artist,
	 * album and year are blanked.
	 */
	private void showTrackInfo(AudioItem selectedItem, StreamInfo trackInfo) {
		activeTask = null;
		this.selectedItem = null;
		if (handler != null) {
			final AudioItem finalSelectedItem = selectedItem;
			final StreamInfo finalTrackInfo = trackInfo;
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTINGTRACKINFO);
					String trackTitle = finalSelectedItem.title;
					String shoutcast = "";
					// Info is compared with StreamInfo.empty() by reference; that instance, like
					// null, means there are no stream details to show.
					if (finalTrackInfo != null
							&& finalTrackInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is appended under the station name after two line
						// separators.
						if (finalTrackInfo.getSongTitle().length() > 0) {
							trackTitle += newline + newline
									+ finalTrackInfo
									.getSongTitle();
						}
						shoutcast = getString(finalTrackInfo.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += newline
								+ getString(
								R.string.metadata_current_listeners,
								finalTrackInfo.currentListeners,
								finalTrackInfo.uniqueListeners)
								+ newline
								+ getString(
								R.string.metadata_peak_listeners,
								finalTrackInfo.peakListeners)
								+ newline
								+ getString(
								R.string.metadata_max_listeners,
								finalTrackInfo.maxListeners)
								+ newline
								+ getString(
								R.string.metadata_bitrate,
								finalTrackInfo.bitrate);
					}
					else {
						trackTitle = finalSelectedItem.title;
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalSelectedItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWTRACKINFO);
					String result = "";
					result = isNewHtml(finalSelectedItem.uri)
							? "Valid 7.html"
							: "Invalid 7.html";
					Analytics.logEvent("Radio",
							"Show Track Info", result);
				}
			});
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml. Example: with lastBadHtml null, any
	 * non-null URL returns true.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * With no title, the URI is used, or "" when the URI is also empty. With a title, the
	 * non-empty artist, album and year are joined by ", " in parentheses, and a shareable URI
	 * follows. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". The result
	 * is wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String songTitle = "";
		if (item != null) {
			songTitle = item.title;
			if (songTitle == null || songTitle.length() <= 0) {
				songTitle = item.uri;
				if (songTitle != null && songTitle.length() > 0) {
					songTitle = item.uri;
				}
				else {
					songTitle = "";
				}
			}
			else {
				String songTitle2 = "";
				if (item.artist != null && item.artist.length() > 0) {
					if (songTitle2.length() > 0) {
						songTitle2 += ", ";
					}
					songTitle2 += item.artist;
				}
				if (item.album != null && item.album.length() > 0) {
					if (songTitle2.length() > 0) {
						songTitle2 += ", ";
					}
					songTitle2 += item.album;
				}
				if (item.year != null && item.year.length() > 0) {
					if (songTitle2.length() > 0) {
						songTitle2 += ", ";
					}
					songTitle2 += item.year;
				}
				if (songTitle2.length() > 0) {
					songTitle += " (" + songTitle2 + ")";
				}
				if (item.isShareable()) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, songTitle);
	}

	private boolean canWriteSettings() {
		boolean res = true;
		// Before API 23 (M) writing system settings needs no runtime grant, so the method returns
		// true. From M on it returns Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				res = Settings.System.canWrite(this);
			}
		}
		return res;
	}

	private void requestSetSound(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		// Storage permission is requested with the sound type as request code (1 to 3), so
		// onRequestPermissionsResult can map the code back to a RingtoneManager type. When the
		// rationale should be shown, a dialog asks first.
		int check = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio5551.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, okCancelListener,
						cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// With storage permission already granted, the sound is set at once and the pending
			// request is cleared.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult resumes the request if the permission was granted.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri
								.parse("package:com.mivorio.dev130378.app163255"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, okCancelListener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The index comes from pendingTrackIndex, and the pending pair is cleared afterwards
		// whatever the outcome, including codes passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener okCancelListener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One click listener serves both buttons and tells them apart by the which argument;
		// back-press cancellation goes to cancelListener.
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okCancelListener)
				.setNegativeButton(android.R.string.cancel, okCancelListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private String getTypeLabel(int type) {
		int labelId;
		// Maps the three RingtoneManager types to their labels and throws IllegalArgumentException
		// for any other value.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	private void setRingtone(int pos, int type) {
		// Requires mounted external storage, a valid index, and a track that is not a live stream.
		// A ringtone also requires a phone radio. The item, playlist folder and type are then
		// passed to SetRingtoneService, whose result broadcasts SetRingtoneReceiver receives.
		boolean externalStorage = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (externalStorage) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(pos)) {
					track = playlist.getItem(pos);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared preferences file that holds the persisted PLAYLIST_MODE and REPEAT_MODE values.
	 */
	private SharedPreferences getPlaylistPreferences() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app163255.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	private ShuffleMode getShuffleMode() {
		// The mode comes from the shown playlist, else from the service, else SEQUENTIAL.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}
		if (shuffleMode == null) {
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		// The mode is set on both the local and the live playlist and persisted. A toast appears
		// only when a message is given: the on-screen toggles pass one, and the menu items pass
		// null.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist livePlaylist = null;
		if (audioService != null) {
			livePlaylist = audioService.getPlaylist();
		}
		if (livePlaylist != null) {
			livePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences playlistPreferences = getPlaylistPreferences();
		if (playlistPreferences != null) {
			SharedPreferences.Editor editor = playlistPreferences
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		// Repeat goes to the service through its setter, then to the local playlist and the
		// preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences playlistPreferences = getPlaylistPreferences();
		if (playlistPreferences != null) {
			SharedPreferences.Editor editor = playlistPreferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so rapid taps replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean currentList = isCurrentPlaylistPlaying();
		// Pause shows only when the service holds this list and it is playing. In every other case
		// play shows, and exactly one of the two buttons is visible.
		boolean showPause = currentList && playing;
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// Despite the name, this is true whenever the service holds a playlist that isSameAs this
		// one, whether it is playing, paused or stopped.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTimeText(String s) {
		// The view is looked up lazily, because onStop does not keep it and the controls may be
		// inflated later.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * The cache service's status helper; the screen only drops it when the service disconnects.
	 */
	static final class CacheStatusHelper {
	}

}
