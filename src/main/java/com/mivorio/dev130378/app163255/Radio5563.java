/*
 * Shows one radio station's playlist in a RecyclerView and plays it through a bound AudioService,
 * while a bound AudioCacheService tracks cached copies of its tracks. The playlist is either built
 * at once from resource arrays or requested from Radio5563_PlaylistManager by intent (load,
 * expand, save); the manager answers with local broadcasts, and PlaylistManagerReceiver turns
 * those into the shared playlist field. onStart binds the player and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so service broadcasts reach the
 * screen only while it is started. Context menu entries carry the track index as their item id.
 * Permission prompts and the track info dialogs keep their progress in pending fields between
 * callbacks, and track info state also survives recreation through the saved bundle.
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

import java.io.File;
import java.io.IOException;

public class Radio5563 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean retainFlag = true;

	/**
	 * Name of the JSON file the playlist manager reads and writes; it goes into every load, expand
	 * and save intent, and into the pending load intent built for cached playback.
	 */
	static final String AUDIO_PLAYLIST_JSON = "Radio5563_playlist.json";
	/**
	 * Key in this activity's own preferences for the first fully visible list row;
	 * savePlaybackPosition writes it and refreshAdapter scrolls back to it.
	 */
	private static final String PLAYLIST_PREF_KEY = "listIndex";
	/**
	 * Actions broadcast by the playlist manager and matched in PlaylistManagerReceiver; onStart
	 * adds all five to the filter, though the saved action has no branch and is received without
	 * effect.
	 */
	static final String BROADCAST_PLAYLIST_LOAD = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOTLOAD = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVE = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPAND = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions from the audio service, handled by AudioServiceReceiver; the track-changed action is
	 * registered but falls through every branch.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.broadcast.ERROR";

	/**
	 * Extra keys for intents exchanged with the audio and cache services; the receiving side has
	 * to read the same key strings to find the values.
	 */
	private static final String EXTRA_STATE = "com.mivorio.dev130378.app163255.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app163255.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app163255.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev130378.app163255.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev130378.app163255.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app163255.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev130378.app163255.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT";

	/**
	 * Extras that setAsRingtoneOrSound puts on the SetRingtoneService intent: the chosen item, its
	 * playlist folder and a RingtoneManager type.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, the refresh spinner state and the status line survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String BAD_7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String TRACK_INFO_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; onServiceDisconnected
	 * leaves it set, so code checks it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so each one is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * showDialog ids; TrackInfoErrorTask passes the same values as the literals 2 and 3.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_WORKING_DIALOG = 3;

	/**
	 * Last text passed to setTrackTitle, saved across recreation; the state receiver compares it
	 * with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves it through AppNameResolver; the value is then handed to
	 * getAppName to build the fallback share text.
	 */
	int audioLinkColor = -1;

	private int toolbarColor;

	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * reset it, and it is saved so a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
	 * and onSaveInstanceState; null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Item whose details are being fetched. The working dialog's onPrepareDialog starts from it,
	 * and it is saved in the bundle so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelling the working dialog or destroying the activity cancels
	 * it, and once it is cleared a later cancel does nothing.
	 */
	TrackInfoTask2 pendingTask;

	/**
	 * Volatile, so a write from any thread is visible to the main thread; here it is only saved,
	 * restored and compared in isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Request codes. The first three double as permission request codes and as values of
	 * pendingPermissionRequest; REQUEST_WRITE_SETTINGS tags the system settings screen opened for
	 * a result.
	 */
	static final int REQUEST_WRITE_FILE_FOR_RINGTONE = 1;
	static final int REQUEST_WRITE_FILE_FOR_NOTIFICATION = 2;
	static final int REQUEST_WRITE_FILE_FOR_ALARM = 3;
	static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids, with the track index carried as the menu item id.
	 * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and track info
	 * groups; the other groups are still handled if an item with that group reaches
	 * onContextItemSelected.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE_ITEM = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_CACHE_ITEM = 11;
	private static final int GROUP_ID_DOWNLOAD_ITEM = 12;
	private static final int GROUP_ID_UNCACHE_ITEM = 13;
	private static final int GROUP_ID_PLAY_ITEM = 14;
	private static final int GROUP_ID_RESUME_ITEM = 15;
	private static final int GROUP_ID_PAUSE_ITEM = 16;
	private static final int GROUP_ID_STOP_ITEM = 17;
	private static final int GROUP_ID_SKIP_ITEM = 18;
	private static final int GROUP_ID_DELETE_ITEM = 19;

	/**
	 * Text shown by the track info dialog. showTrackInfo and TrackInfoErrorTask fill these fields,
	 * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated dialog shows
	 * the same content.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means nothing is pending. Both are set before a permission prompt so the dialog, settings
	 * and permission callbacks know which sound type and which track to act on; every outcome of
	 * those callbacks resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Set when the playlist manager can expand the resource track list; it turns on the refresh
	 * action, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean shareVisible = true;
	/**
	 * The refresh menu entry, found only when needRefreshAction is set while the menu is built;
	 * while it is null, showRefreshAction records the request in progressStartPending instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter first has both a playlist and the service plays it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and autoPlayTrack is -1, the same two places start track 0 instead; onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;

	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Cancelled and dropped in onStop so its result never touches a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private TrackInfoTask pendingTrackInfoTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True from the moment bindService is called until onStop, so onStart does not bind again
	 * while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Starting values only; applyToolbarTheme replaces both from the toolbar theme or the supplied
	 * text colour.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Gate the ringtone, notification and alarm entries twice: when the context menu is built and
	 * again when an entry is chosen. Share is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Flipped on each blink tick so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created with the looper of the thread that builds the activity, so runnables posted from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.ActivityHelper parentChecker
			= new MivorioActivity.ActivityHelper();
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerPreferenceMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share text for an item. For example, title "Song", artist "W", no album, year
	 * "G" and a remote uri "u" give "Song (W, G) u" inside the listening_to string. An empty title
	 * falls back to the uri alone. A null item formats an empty string into the resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String w = item.artist;
				// The flags follow the fields: hasWriter comes from artist, hasArtist from album
				// and hasGenre from year.
				boolean hasWriter = w != null && w.length() > 0;
				String a = item.album;
				boolean hasArtist = a != null && a.length() > 0;
				String g = item.year;
				boolean hasGenre = g != null && g.length() > 0;
				// The bracketed part appears only if at least one of the three is set, joined with
				// ", " in artist, album, year order; with only album "A" and year "Y", title "T"
				// becomes "T (A, Y)".
				boolean hasW = hasWriter || hasArtist || hasGenre;
				if (hasW) {
					name += " (";
					if (hasWriter) {
						name += w;
						if (hasArtist) {
							name += ", " + a;
						}
						if (hasGenre) {
							name += ", " + g;
						}
					} else if (hasArtist) {
						name += a;
						if (hasGenre) {
							name += ", " + g;
						}
					} else if (hasGenre) {
						name += g;
					}
					name += ")";
				}

				String r = item.uri;
				// Only shareable items get their uri appended, after a space.
				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += r;
				}

				result = name;
			} else {
				// Without a title the uri alone is used; the result stays empty when the uri is
				// also null or empty.
				String r = item.uri;
				if (r != null && r.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Records the request in the pending fields and checks WRITE_EXTERNAL_STORAGE. If it is
	 * missing, a rationale dialog leads to the request or the request is made directly; either way
	 * the request code equals ringtoneType, so onRequestPermissionsResult can map it back. If it
	 * is already granted, the code is turned into a RingtoneManager type here and the pending
	 * fields are cleared at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingPermissionRequest when the button is
										// pressed; it still holds the ringtoneType stored above.
										ActivityCompat.requestPermissions(Radio5563.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending pair so a later unrelated
										// result cannot act on this track.
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// permission already granted, so take over from here
			switch (ringtoneType) {
				// For example, REQUEST_WRITE_FILE_FOR_NOTIFICATION (2) becomes
				// RingtoneManager.TYPE_NOTIFICATION. Any other code sets nothing, but the pending
				// pair is still cleared.
				case REQUEST_WRITE_FILE_FOR_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_FILE_FOR_NOTIFICATION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_FILE_FOR_ALARM:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for the JSON file, passing maxAgeMillis through
	 * unchanged; the outcome reaches this activity only as a broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.action.LOAD", null,
				this, Radio5563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_JSON);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; dismissing
	 * with back or a touch outside calls cancelListener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when asked for and the service is
	 * playing this playlist, so a call with true while another playlist plays still leaves play
	 * visible. Each button is looked up again while its field is null, and a missing view is
	 * skipped.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's ServiceBinder, and its serviceRef holds the service; the
			// checks below still allow audioService to be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Brings the title, time and buttons in line with the service, then restarts the
			// blinking time if this playlist is paused.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Reconciles the two playlists. An empty service playlist takes this one; one that
			// isSameAs this one replaces the activity's copy, so the list shows the service's
			// current index and state. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending auto-play starts only if the service is stopped, or paused on another
				// playlist. It is consumed either way, so it never fires twice.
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

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// Selects the shared cache file, then calls loadAndMerge with this activity's own
			// cache file; both run as soon as the binding completes.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio5563_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			// Drops any queued info task tied to the lost cache service.
			pendingTrackInfoTask = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. It is started while paused, and
	 * every stop is followed by forcing the view visible, so the view never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Reads the position from the service and shows it. It posts itself again after 1000 ms only
	 * while the service is playing, so the chain ends on its own when playback stops. A position
	 * of -1 means none and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the field, a failed
	 * load falls back to expanding from resources, and errors only affect the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOAD.equals(action)) {

				// Computed before the field is replaced, so it asks whether the service had no
				// playlist or held the one shown until now; only then is the service switched to
				// the new one.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF, while the shuffle mode carries over from the previous
				// playlist or the service.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio5563_PlaylistManager.getCurrentPlaylist();
				// If the manager has no current playlist, the broadcast is ignored and the old
				// list stays.
				if (loadedPlaylist == null) {
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeat;
				playlist.shuffleMode = shuffle;

				// set active service playlist BEFORE displaying UI
				setActivePlaylist(playlist);

				refreshAdapter();

				// Writes the freshly loaded playlist back through the manager.
				savePlaylist();

				// let service know about the new playlist
				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

			} else if (BROADCAST_PLAYLIST_NOTLOAD.equals(action)) {

				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if (BROADCAST_PLAYLIST_EXPAND.equals(action)) {

				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist expandedPlaylist = Radio5563_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// set active service playlist BEFORE displaying UI
					setActivePlaylist(playlist);

					refreshAdapter();

					// let service know about the new playlist
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hidden even when no expanded playlist was available, so the spinner does not
				// keep running.
				hideRefreshAction();

			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {

				String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the track the service is on. If the
	 * service's playlist neither matches the activity's playlist field nor isSameAs newPlaylist,
	 * the method returns and the service keeps its own. The service's index is kept while it still
	 * points at the service's current item; otherwise that item is searched in newPlaylist, first
	 * as an item and then by uri. Example: the service is on index 4 but the list changed and the
	 * item is found at 6. An index that fails isValidIndex is not applied.
	 */
	private void setActivePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// carry the track the service is on over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when no index was carried over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so playback of
			// another playlist does not change this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {

				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing: show the service's title, show pause, end any blinking and reset
					// progress to zero.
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
						setTimeText("0:00");
						break;
					// Stopped: reset progress, show play and end blinking; the title is blanked
					// unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: show play and start blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

				// An empty text means no track. A real text arriving while stopped is replaced by
				// a blank, unless the title already shows no_track.
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {

				// The error message is shown only when present, and setTrackTitle also stores it
				// in the statusText field.
				String statusText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (statusText != null) {
					setTrackTitle(statusText);
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// both results are received without further handling
			if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * For every playlist item, reconciles the cache entry with the files on disk, the network
	 * state and the player, then redraws the list if anything changed. activity must be assigned
	 * before execute, since doInBackground uses it without a null check. Both loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio5563 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// A downloaded flag survives only while isWifi reports true and the cached file
				// exists; queued downloads are sent again only when downloads are allowed.
				boolean allowStreaming = NetworkState.isWifi();
				boolean allowCaching = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {

					boolean isRightPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist in the service, isRightPlaylist is false, and every
					// use of isCurrentItem below is combined with it, so no item can be marked
					// playing or paused.
					AudioItem currentItem = isRightPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A downloaded item whose file is gone, or any downloaded item while
							// off Wi-Fi, loses the flag. An item in state DOWNLOADED without the
							// flag gets the flag back when its file is available, and otherwise
							// returns to NONE. Either change sets changed.
							if (cacheItem.downloaded) {
								if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued item is queued for download again only if downloads are
							// allowed and it is downloadable and not a live stream.
							if (allowCaching && cacheState == CacheItem.CacheState.QUEUED) {
								// don't send a cache request for live streams
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isRightPlaylist || !isCurrentItem)) {
								// A PLAYING or STREAMING state left on an item the service is not
								// on becomes STOPPED.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The item the service is on gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other player state it is left as it is.
						if (isRightPlaylist && isCurrentItem) {
							CacheItem.CacheState updatedState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									updatedState = CacheItem.CacheState.STREAMING;
								} else {
									updatedState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								updatedState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(url, updatedState);
							changed = true;
						}
					}

				} else {

					// Without the service, only the downloaded flag and the DOWNLOADED state are
					// reconciled; items that need no change are skipped by continue, so they never
					// set changed.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed so that onPostExecute can decide whether to redraw.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// Nothing is redrawn after cancellation, which onStop requests.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name, and a file that exists at the
	 * cache service's path for that name.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachedPath(filename)).exists();
	}

	/**
	 * From Android M the write-settings permission must be checked at run time; older versions
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a present TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a
	 * missing manager counts as having it.
	 */
	private boolean hasTelephony() {
		boolean ok = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Drops the pending info task and item, so cancelling the progress dialog does nothing.
	 */
	void clearPendingTrack() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the dialog fields and shows the info dialog. The pending pair is cleared at once;
	 * everything else runs on the UI thread through the handler. The working dialog is removed
	 * first, so the next request rebuilds it. Without stream info only the item title is used;
	 * with it, the stream's song title follows, and the stream figures are listed one per line.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_WORKING_DIALOG);
					String text = "";
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lineSep = System.getProperty("line.separator");
						// With item title "R" and song title "S", the title becomes "R", two line
						// separators, then "S"; an empty song title leaves just "R".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0
								? item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
						text = getString(streamInfo.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSep + getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					// Artist, album and year are blanked and the scroll position is reset, since
					// this path has only stream figures and the description.
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					String u = item.uri;
					// The analytics label depends only on whether the uri differs from
					// lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(u)
							? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null url or one equal to lastBadHtml; when lastBadHtml is null, any non-null url
	 * counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Chooses the control colour. -1 means derive a text colour from the toolbar theme's
	 * background; if no theme is found, primaryColor keeps its previous value. secondaryColor
	 * starts as primaryColor and becomes an accent colour when a theme is found. The buttons,
	 * title and time are then tinted with primaryColor.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, theme);
				toolbarTextColor = ThemeUtils.getTextColor(toolbarBackgroundColor);
				primaryColor = toolbarTextColor;
			}
		} else {
			primaryColor = toolbarTextColor;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, theme);
			secondaryColor = ThemeUtils.getAccentColor(toolbarBackgroundColor, primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, and the item is not a live stream; for a ringtone it also checks that the device has
	 * telephony. The first failed check shows a toast and stops. Only then is SetRingtoneService
	 * started with the item, the folder and the type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed without telephony; only the ringtone
		// needs it.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(EXTRA_AUDIO_ITEM, item);
		intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
		intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
		startService(intent);
	}

	/**
	 * Looks the time view up again while the field is null, and skips the update when the view is
	 * missing.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}

	/**
	 * Moves the playlist to trackIndex even if nothing further happens. To go on, it needs both an
	 * adapter item at that index and the service; it then gives the service this playlist and
	 * starts the service's play action with the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		startService(intent);

		// refreshPlaybackUi sets the title only while this field is null, so dropping it makes
		// that method look the view up again and show the new now-playing text.
		trackTitleView = null;

		// When not yet bound, the same play intent is used for binding, and the UI refresh happens
		// in onServiceConnected.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			return;
		}
		refreshPlaybackUi();
	}

	/**
	 * Lowercases the literal, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gives the manager a playlist built without items but with the same name, id and modes as
	 * onCreate's, then asks it to expand the resource arrays into that playlist and save the
	 * result. The refresh spinner runs until an expanded or expansion-error broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio5563_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio5563/radio_playlist_163255_130378_5563";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio5563_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio5563_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio5563_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio5563_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio5563_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_JSON);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row stored by savePlaybackPosition, defaulting to 0. A pending auto-play starts here under
	 * the same rule as in onServiceConnected: only if the service is stopped, or paused on another
	 * playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5563));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PLAYLIST_PREF_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode and
	 * setRepeatMode.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Stores the first fully visible row, saving -1 (no such row) as 0, plus the playlist's player
	 * state name and current index; commit writes synchronously. Nothing is stored before the
	 * layout manager exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_PREF_KEY, position);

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
	 * True only when the service is bound and holds a playlist that isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless this playlist is the service's. The title is set only when the title
	 * view has been dropped, and the time shows the position or "0:00". While playing, the updater
	 * is removed from the time view and posted again, so a chain already queued there is replaced
	 * rather than doubled.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stores the text even when no title view exists yet, so it can be saved and shown later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets up the controls and the list first, restores saved state, then picks the playlist
	 * source. With the manager idle, an expandable playlist is loaded from the saved JSON with the
	 * refresh action enabled, and any other playlist is built at once from the resource arrays.
	 * With the manager busy, its broadcast will deliver the playlist, and only the flags and
	 * spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio5563_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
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

		if (audioLinkColor == -1) {
			audioLinkColor = AppNameResolver.resolveId(this);
		}

		boolean restoringTrackInfo;
		// A saved pendingItem means a track info fetch was running, which counts as restoring
		// track info just like an open dialog.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(BAD_7_HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getSerializable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean(TRACK_INFO_START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(TRACK_INFO_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(TRACK_INFO_PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is taken only from a fresh launch; after recreation the intent's track is not
		// played again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Radio5563_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio5563_track_types,
					R.array.Radio5563_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// max age of one day, none while track info is being shown
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Built directly from the four resource arrays, with the same name and id that
				// expandPlaylist uses, so no round trip through the manager is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio5563/radio_playlist_163255_130378_5563";
				Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Radio5563_track_files,
						R.array.Radio5563_track_titles, R.array.Radio5563_track_descriptions,
						R.array.Radio5563_track_types);
				filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				filledBuilder.shuffleMode = getPlaylistMode();
				filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
				filledBuilder.id = getClass().getName();
				playlist = filledBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio5563_track_types,
						R.array.Radio5563_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5563_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the text colour to be derived from the theme.
		applyToolbarTheme(-1);
	}

	/**
	 * The play button sends this playlist to the service and plays its current index, or 0 with no
	 * playlist. Previous and next go through the service when it plays this playlist, and
	 * otherwise only move the local index. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing mode as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio5563");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative indices such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio5563");
	}

	/**
	 * Asks the shared helper whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5563_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The track index is stored as each entry's item id, so onContextItemSelected gets it back. An
	 * invalid index leaves the menu empty; a null item keeps the sound and share entries but drops
	 * track info.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(GROUP_ID_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(GROUP_ID_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_ID_SHARE_ITEM, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id is the track index, and NO_POSITION goes to super. The sound entries first need
	 * the system write-settings permission, then storage permission. A branch that breaks instead
	 * of returning still reaches the final return true, so only the default case and NO_POSITION
	 * reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case GROUP_ID_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_WRITE_FILE_FOR_RINGTONE, trackIndex);
					} else {
						showWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_ID_NOTIFICATION_SOUND:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_WRITE_FILE_FOR_NOTIFICATION, trackIndex);
					} else {
						showWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_ID_ALARM_SOUND:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_WRITE_FILE_FOR_ALARM, trackIndex);
					} else {
						showWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_ALARM, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_ID_SHARE_ITEM:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppNameResolver.getAppName(this, audioLinkColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case GROUP_ID_PLAY_ITEM:
			case GROUP_ID_RESUME_ITEM:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio5563");

				return true;
			case GROUP_ID_PAUSE_ITEM:
				if (audioService != null && playlist != null) {
					boolean isRightPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isRightPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			case GROUP_ID_STOP_ITEM:
				if (audioService != null && playlist != null) {
					boolean isRightPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isRightPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			case GROUP_ID_CACHE_ITEM:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents apart from each other
						// and from earlier ones, since PendingIntent reuses an existing one for an
						// equal intent with the same code.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						// Handed to the cache service as its auto-play intent. It names this
						// playlist, the manager's action prefix and the title, and carries a
						// PendingIntent that reloads the saved playlist.
						Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if (currentPlaylist != null) {
							playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						}
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio5563_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(EXTRA_TITLE, title);
						}
						Intent loadIntent = Radio5563_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_JSON);
						int loadRequestCode = IdGenerator.next();
						PendingIntent pendingAction = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingAction);
						final PendingIntent intentToFire = PendingIntent.getService(this,
								requestCode, playIntent, 0);

						if (intentToFire != null) {
							// With a bound cache service the download is requested directly;
							// otherwise the cache service is started with the DOWNLOAD action and
							// the same auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri,
										false, true, intentToFire);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
								cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intentToFire);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio5563");
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case GROUP_ID_UNCACHE_ITEM:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.deleteCachedFile(item.uri);
						return true;
					}
				}
				break;
			case GROUP_ID_DOWNLOAD_ITEM:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
							cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case GROUP_ID_DELETE_ITEM:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case GROUP_ID_SKIP_ITEM:
				// For the track the service is on, the player is reset and the saved progress set
				// to 0. For any other track only the progress is reset, which needs the cache
				// service. The list is redrawn when either happened.
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean isRightPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isRightPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						// The working dialog's onPrepareDialog starts the lookup for pendingItem;
						// true is returned even when no item was found.
						showDialog(TRACK_WORKING_DIALOG);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Applies the mode to both this playlist and the service's, stores it in the playback
	 * preferences, and shows displayText when one is given. shuffle must not be null, because its
	 * name is stored.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffle, String displayText) {
		if (playlist != null) playlist.shuffleMode = shuffle;

		Playlist shufflePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (shufflePlaylist != null) shufflePlaylist.shuffleMode = shuffle;

		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}

	/**
	 * Works like setPlaylistMode for repeat, except that the service is told through
	 * setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String displayText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) playlist.repeatMode = repeat;

		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}

	/**
	 * Share is pinned to the toolbar. The refresh entry stays only when needRefreshAction is set,
	 * and a spinner request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Shuffle entries leave consumed false, so super also gets them; the other entries are
	 * consumed here when they apply.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the service's current index, placing that row at the top.
				if (isPlayingThisPlaylist() && audioService.hasTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before the playlist is rebuilt, so refreshAdapter can
				// restore it.
				savePlaybackPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio5563");
				Analytics.trackEvent("Radio", "Refresh", null);

				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.share:
				// With a track in the service, the share text is the now-playing text inside
				// listening_to, unless that text is empty or no_track, plus the uri for shareable
				// items. Otherwise the playlist's current item is formatted. An empty result
				// becomes the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					text = buildNowPlayingText(item);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppNameResolver.getAppName(this, audioLinkColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			default:
				break;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs each time a dialog is shown. For the info dialog, each of artist, album, year, stream
	 * figures and description shows its heading, line and text only when its string is non-empty.
	 * For the working dialog it starts the lookup, so each showDialog with that id begins a new
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(trackTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						// Posted so the scroll is applied after the text has been laid out; before
						// that the view may not yet be tall enough to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
			}
		} else if (id == TRACK_WORKING_DIALOG) {
			final AudioItem item = pendingItem;
			// With no item there is nothing to look up, so an error runnable is posted and the
			// event is logged.
			if (item == null) {
				if (handler != null) {
					handler.post(new UnableToGetInfoTask(this));
				}
				String eventCategory = "Show Track Info";
				String label = "Error (AudioItem null)";
				Analytics.trackEvent("Radio", eventCategory, label);
				return;
			}

			// Live streams are queried with StreamInfoTask unless their uri equals lastBadHtml; in
			// that case the dialog opens at once with only the title and description.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					pendingItem = item;
					TrackLoadCallback radioTrackInfoCallback = new TrackLoadCallback(this, item);
					StreamInfoTask streamInfoTask = new StreamInfoTask(radioTrackInfoCallback);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, StreamInfo.empty());
				}
				return;
			}

			pendingItem = item;
			MetadataLoadCallback metadataCallback = new MetadataLoadCallback(this, item);
			// Bundled assets are read through a file descriptor; with playlist folder "f" and uri
			// "a.mp3", the path opened is "f/a.mp3". An IOException clears the pending pair and
			// posts TrackInfoErrorTask instead.
			if (item.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
				pendingTask = assetInfoTask;
				try {
					String assetFile = item.uri;
					String assetFolder = this.playlist != null ? this.playlist.folder : null;
					if (assetFolder != null && !"".equals(assetFolder)) {
						assetFile = assetFolder + "/" + assetFile;
					}
					AssetFileDescriptor afd = getAssets().openFd(assetFile);
					assetInfoTask.execute(new AssetFileDescriptor[]{afd});
				} catch (IOException ex) {
					ex.printStackTrace();

					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this, item));
					}
				}
			} else {
				// Any other item is fetched from its uri by RemoteInfoTask.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
				pendingTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
			}
		}
	}

	/**
	 * Each dialog is created once per id and reused until it is removed. The info dialog's OK and
	 * cancel both reset showingTrackInfo. Cancelling the progress dialog cancels the running
	 * lookup and removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case TRACK_WORKING_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_WORKING_DIALOG);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Cancels any lookup and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Back from the write-settings screen, the pending sound flow continues only if the permission
	 * is now granted and both pending values are set; if not granted, both are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the track stored in pendingPermissionTrack and acts only when the first result is
	 * granted; both pending values are cleared whatever happened.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case REQUEST_WRITE_FILE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_FILE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_FILE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the request, then offers to open the system screen for this app's write-settings
	 * permission; the outcome comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void showWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * The dialog's scroll position is read from the live view only while the dialog is showing;
	 * otherwise the key is omitted and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putSerializable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(BAD_7_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(TRACK_INFO_START_PROGRESS_KEY, progressStartPending);
		outState.putBoolean(TRACK_INFO_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(TRACK_INFO_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Marks that the instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(Radio5563.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Acts only for an expandable playlist. An EXPANDED status triggers a fresh expansion and a
	 * SAVED status a load with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio5563_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Binds to the player unless it is bound or already binding, registers the three receivers,
	 * and refreshes the controls; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerPreferenceMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOAD);
			playlistFilter.addAction(BROADCAST_PLAYLIST_NOTLOAD);
			playlistFilter.addAction(BROADCAST_PLAYLIST_SAVE);
			playlistFilter.addAction(BROADCAST_PLAYLIST_EXPAND);
			playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves the scroll position every time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync, unbinds the player and unregisters every receiver. View references are dropped, and
	 * blinking ends with the time left visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio5563_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	/**
	 * Collapses the refresh item's action view if the item exists, and cancels any deferred start.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * Expands the refresh item's action view; before the menu exists, it sets progressStartPending
	 * instead so that onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressStartPending = false;
		} else {
			// show it once the options menu has been created
			progressStartPending = true;
		}
	}

	/**
	 * The manager reads the playlist from its static setter, so the playlist is set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.action.SAVE", null, this,
				Radio5563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_JSON);
		Radio5563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 keeps the controls' background; the text colour, even -1, goes to
	 * applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTextColor);
	}

	/**
	 * Shows the info dialog with only the track's own title and description when its asset could
	 * not be opened. onPrepareDialog fills the dialog's views.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Radio5563 owner;
		final AudioItem track;

		TrackInfoErrorTask(Radio5563 owner, final AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void run() {
			// 3 and 2 are the values of TRACK_WORKING_DIALOG and TRACK_INFO_DIALOG. The progress
			// dialog is removed and the pending pair cleared before the info dialog opens, so a
			// late cancel has nothing to act on.
			owner.removeDialog(3);
			owner.clearPendingTrack();
			owner.trackInfoTitle = track.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;

			owner.showingTrackInfo = true;
			owner.showDialog(2);

			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
}
