/*
 * Android screen that lists a radio playlist and controls its playback through a bound
 * AudioService. The playlist is either built from bundled array resources in onCreate, or loaded
 * and expanded by Radio5562_PlaylistManager, which reports back through local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them, so every service-driven UI update happens
 * between those two calls. The shared playlist field is compared with the service's playlist
 * through isSameAs to decide whether service events and button presses concern this screen.
 * Context menu actions cover track info lookups shown in dialogs, sharing, cache downloads and
 * setting a track as a ringtone after settings and storage permission requests.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener and as the track click and context-menu listener passed to
 * PlaylistAdapter in updateAdapter, so row taps and long presses come back to onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Radio5562 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean sLoggingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable is its only user in this class.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the progress dialog
	 * starts a lookup and is then replaced by the track info dialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it. It is kept
	 * apart from the context-menu group values 1 to 4, which are also used as runtime permission
	 * request codes.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Written into audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
	 * hands its playlist or a play request to the service.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	protected LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;
	/**
	 * The CONTEXT_MENU_* values are menu group ids, not item ids: onContextItemSelected switches
	 * on getGroupId, while the item id carries the adapter position of the track.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	int themeColor = -1;
	private static final int CONTEXT_MENU_CACHE_FILE = 11;
	private static final int CONTEXT_MENU_START_DOWNLOAD_FILE = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD_FILE = 13;
	private static final int CONTEXT_MENU_START = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_TOGGLE_PLAYBACK = 18;
	private static final int CONTEXT_MENU_REMOVE_FILE_FROM_CACHE = 19;
	/**
	 * The ringtone, notification and alarm group values double as pendingRequestType and as
	 * runtime permission request codes, so onRequestPermissionsResult can tell which sound type
	 * was asked for.
	 */
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;

	/**
	 * Both pending values are -1 when no request is waiting; they are set before any permission
	 * prompt and cleared after the prompt is refused, cancelled or answered.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;    // track index that needs permission for writing settings

	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * The list shown in the RecyclerView. It may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's copy in PlaylistManagerReceiver, so other code must
	 * not hold on to an old reference.
	 */
	private Playlist playlist;

	/**
	 * Created once by showToast and reused, so a new mode message replaces the text of the
	 * previous toast instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Both colours hold this default until applyToolbarColor resolves theme or swatch colours.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarTextColor  = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which sound and share entries onCreateTrackContextMenu offers;
	 * onContextItemSelected checks the same flag again before acting, so clearing a flag disables
	 * the action even for an already open menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped by each blinker tick; its value before the flip decides whether the elapsed-time
	 * view is shown or hidden on that tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; start and stop of the refresh
	 * animation work on it only when it exists.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Last text given to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu replays the request once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes through Radio5562_PlaylistManager rather than only from
	 * resources; onStop saves and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set with no autoplay index, the first track is played once both playlist and service
	 * are present; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the UI thread and may touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Filled by cacheConnection. Menu actions fall back to starting AudioCacheService with an
	 * intent whenever this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
	 * Whichever of onServiceConnected and updateAdapter first sees both a playlist and a service
	 * uses it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private AudioService audioService;

	/**
	 * Each receiver is non-null exactly while it is registered with the local broadcast manager;
	 * onStart registers only null ones and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private TrackInfoTask pendingTask;
	/**
	 * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
	 */
	private CacheSyncTask loadTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. They are saved and restored through instance state so the
	 * dialog can be rebuilt with the same text after the activity is recreated.
	 */
	int    trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as
	 * GettingTrackInfo so a recreated activity reopens the progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask2 activeTask;
	/**
	 * Stream URL remembered as a bad HTML source; a live stream whose URL equals it is shown
	 * without a network lookup. It is volatile because lookup callbacks and the UI thread can both
	 * reach it.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Connection to AudioService that reconciles the service's playlist with this screen's
	 * playlist once the binding completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceRef reference.
			Radio5562.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			// Runs before the playlist sync below; it returns early unless the service is already
			// playing this screen's playlist.
			updatePlaybackUi();

			// A paused service playing this list makes the elapsed time blink, the same way the
			// Paused broadcast does.
			if ( audioService != null && isPlayingThisPlaylist() ) {

				if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinker != null ) {
						blinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null ) {
				Playlist playlist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's list, without
				// starting playback.
				if ( playlist == null || playlist.size() == 0 ) {
					audioService.setPlaylist(Radio5562.this.playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;

					audioService.setAutoPlay(false);
				}
				else if ( Radio5562.this.playlist.isSameAs(playlist) ) {
					// When the service already plays an equivalent list, the screen adopts the
					// service's instance, so the adapter shows the current index and state that
					// the service really uses.
					Radio5562.this.playlist = playlist;

					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist(playlist);
					}
				}

				// The requested track plays only if the service is stopped, or paused on another
				// playlist, so active playback is not interrupted. For example, AutoPlayTrack=2
				// with the service paused on a different list plays track 2; if it is already
				// playing, nothing starts, but the index is still reset.
				if ( autoPlayTrackIndex >= 0 ) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !Radio5562.this.isPlayingThisPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio5562.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it loads the shared cache file first and then
	 * merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio5562.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			cacheService.loadFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio5562_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio5562.this.cacheBound = false;
			// The pending info task reference is dropped together with the cache binding.
			pendingTask = null;
		}
	};

	/**
	 * Each tick shows or hides the elapsed time according to the flag and then flips the flag;
	 * starting with the flag false, the first tick hides the text, the next shows it, and so on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( timeCurrentView != null ) {
				timeCurrentView.setVisibility(titleBlinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time text, then re-posts itself after 1000
	 * ms only while the service reports playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( Radio5562.this.audioService != null ) {
				if ( seekBar != null ) {
					int position = Radio5562.this.audioService.getPosition();
					// A position of -1 means the service has none, and the time text shows 0:00.
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if ( Radio5562.this.audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = Radio5562.this.audioService.getPosition();
					if ( position != -1 ) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if ( Radio5562.this.audioService.isPlaying() ) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item's tags and wraps it in the listening_to string. Title "Show"
	 * with artist "DJ" and year "2001" gives "Show (DJ, 2001)"; album "LP" with year "2001" but no
	 * artist gives "Show (LP, 2001)"; a year alone gives "Show (2001)".
	 */
	private String describing(AudioItem item) {
		String description = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album  = item.album;
				String year   = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum  = album != null && album.length() > 0;
				boolean hasYear   = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String text = title + " (";
					if ( hasArtist ) {
						text = text + artist;
						if ( hasAlbum ) {
							text = text + ", " + album;
						}
						if ( hasYear ) {
							text = text + ", " + year;
						}
					}
					else if ( !hasAlbum ) {
						if ( hasYear ) {
							text = text + year;
						}
					}
					else {
						text = text + album;
						if ( hasYear ) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// Shareable items get their URI appended after a space, so a link can go along
				// with the text.
				description = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String path = item.uri;
				if ( path != null && path.length() > 0 ) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's cached path; CacheSyncTask calls it off the UI thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Applies service broadcasts to the playback controls and the list, but only while the service
	 * plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If this playlist is not the same one that's playing in service,
			// ignore notification
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			if ( "com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action) ) {

				final String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf throws for anything else.
				switch ( AudioService.PlaybackState.valueOf(state) ) {
					// Preparing shows the pause button, stops the blink, keeps the time visible
					// and resets the progress to zero.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(TextView.VISIBLE);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);

						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(TextView.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track
						// message, which is left in place.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);

						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(TextView.VISIBLE);
						}
						break;

					// Paused shows the play button and starts the blink that marks the paused
					// state.
					case Paused:
						updatePlayButtons(false);
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// The list is redrawn after any state change so each row's playing or paused
				// marker matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ( "com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				if ( text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						  && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ( "com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action) ) {
				// Track changes need no handling here; the state and now-playing broadcasts that
				// follow update the UI.
				return;
			}
			else if ( "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action) ) {
				// A service error message replaces the track title; a missing message leaves the
				// title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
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

			// No feedback is shown for either result.
			if ( "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and the player's state, returning a Boolean that tells whether any record
	 * changed. The radio field must be set before execute, since doInBackground reads everything
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/*
		  This task synchronizes the cache service to the current state of the
		  playlist.
		 */
		Radio5562 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] o) {
			Playlist playlist = radio.playlist;
			boolean changed = false;

			// With no playlist or no cache service there is nothing to reconcile, and false is
			// returned.
			if ( playlist == null || radio.cacheService == null ) {
				return new Boolean(changed);
			}

			// File existence is computed as onWifi && cachedFileExists, so when not on Wi-Fi every
			// downloaded entry is treated as if its file were missing.
			boolean onWifi = NetworkState.isWifi();
			boolean onCellular = NetworkState.isDownloadAllowed();

			// With no audio service bound, only the downloaded flag and the DOWNLOADED state are
			// reconciled.
			if ( radio.audioService == null ) {

				int count = radio.playlist.size();
				for ( int i = 0; i < count && !isCancelled(); ++i ) {
					AudioItem item = radio.playlist.getItem(i);
					if ( item == null ) {
						continue;
					}

					String path = item.uri;

					if ( radio.cacheService.isTracked(path) ) {
						CacheItem cacheItem = radio.cacheService.getCacheItem(path);
						// A downloaded entry whose file is still present needs no change; one
						// whose file is gone loses the flag and counts as a change.
						if ( cacheItem.downloaded ) {
							boolean fileExists = onWifi && radio.cachedFileExists(cacheItem.fileName);
							if ( fileExists ) {
								continue;
							}
							// It should not be flagged as active.
							radio.cacheService.setDownloaded(path, false);
						}
						else {
							// An entry in the DOWNLOADED state without the flag gets the flag when
							// its file exists, or is reset to NONE when it does not.
							if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
								continue;
							}
							boolean fileExists = onWifi && radio.cachedFileExists(cacheItem.fileName);
							if ( fileExists ) {
								radio.cacheService.setDownloaded(path, true);
							}
							else {
								radio.cacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			else {
				// playerActive tells whether the service plays this list; otherwise
				// AudioItem.empty() gives item.matches a placeholder to compare against.
				boolean playerActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem = playerActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();

				for ( int i = 0; i < count && !isCancelled(); ++i ) {
					AudioItem item = radio.playlist.getItem(i);
					if ( item == null ) {
						continue;
					}

					String path = item.uri;
					boolean isCurrent = item.matches(currentItem);

					if ( radio.cacheService.isTracked(path) ) {
						CacheItem cacheItem = radio.cacheService.getCacheItem(path);
						if ( cacheItem.downloaded ) {
							boolean fileExists = onWifi && radio.cachedFileExists(cacheItem.fileName);
							if ( !fileExists ) {
								radio.cacheService.setDownloaded(path, false);
								changed = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
							boolean fileExists = onWifi && radio.cachedFileExists(cacheItem.fileName);
							if ( fileExists ) {
								radio.cacheService.setDownloaded(path, true);
							}
							else {
								radio.cacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						// The status is read from the cacheItem fetched before the updates above.
						CacheItem.CacheState newStatus = cacheItem.state;

						// Items QUEUED while downloads are allowed are sent to the download queue,
						// except live streams and items that cannot be downloaded.
						if ( onCellular && newStatus == CacheItem.CacheState.QUEUED ) {
							if ( item.isDownloadable() && !item.type.isLiveStream() ) {
								radio.cacheService.queueDownload(item.uri);
							}
						}
						else if ( (newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING)
								&& (!playerActive || !isCurrent) ) {
							radio.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track's record follows the player: STREAMING or PLAYING while it
					// plays, PAUSED while paused; any other state skips the update and leaves
					// changed as it was.
					if ( playerActive && isCurrent ) {
						if ( radio.audioService.isPlaying() ) {
							if ( radio.audioService.isStreaming() ) {
								radio.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
							}
							else {
								radio.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
							}
						}
						else {
							if ( !radio.audioService.isPaused() ) {
								continue;
							}
							radio.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
						}
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}

		// Called in UI thread
		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;
			if ( !isCancelled() && changed && radio.recyclerView != null ) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * After the write-settings screen returns, a granted permission resumes the pending ringtone,
	 * notification or alarm request with the storage check; without it, the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
					requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if ( v == null ) {
			return;
		}

		int id = v.getId();
		// Play hands this screen's playlist to the service before sending the play action, so the
		// service starts at this list's current index, or at 0 when there is no list.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", startIndex);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio5562");
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.prev ) {
			// If the service plays this list, it moves to the previous track; otherwise only the
			// local current index moves and the list is redrawn to show it.
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if ( playlist != null ) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if ( getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( repeatMode ) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}

	}

	@Override
	public final void onTrackClick(int adapterPosition) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if ( adapterPosition < 0 ) {
			return;
		}
		playTrack(adapterPosition);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio5562");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int adapterPosition) {
		// Each added entry uses the action as its group id and the adapter position as its item
		// id; an invalid position adds no entries at all.
		if ( playlist == null || !playlist.isValidIndex(adapterPosition) ) {
			return;
		}

		AudioItem item = playlist.getItem(adapterPosition);
		if ( item != null ) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a telephony radio, since a device without one cannot
		// ring.
		if ( ringtoneEnabled && hasPhoneRadio() ) {
			contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationSoundEnabled ) {
			contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmSoundEnabled ) {
			contextMenu.add(CONTEXT_MENU_GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareEnabled ) {
			contextMenu.add(CONTEXT_MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no track index, so the item goes to the superclass.
		if ( index == -1 ) {
			return super.onContextItemSelected(item);
		}

		switch ( item.getGroupId() ) {
		case CONTEXT_MENU_TRACK_INFO:
		{
			if ( playlist != null ) {
				AudioItem playlistItem = playlist.getItem(index);
				if ( playlistItem != null ) {
					boolean remoteStream = playlistItem.type.isLiveStream();
					trackInfoItem = playlistItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_RINGTONE:
			// When settings can already be written, the request goes straight to the storage
			// permission step; otherwise the user is first asked to grant write-settings access.
			if ( ringtoneEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if ( notificationSoundEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ALARM:
			if ( alarmSoundEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ALARM, index);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
				}
			}
			break;

		// Shares plain text built by describing, falling back to the listening_to message with the
		// app name when that text is empty.
		case CONTEXT_MENU_GROUP_SHARE:
			if ( shareEnabled ) {
				Intent intent = null;
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						String describeShare = describing(audioItem);
						if ( describeShare.length() == 0 ) {
							describeShare = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, describeShare);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( intent != null ) {
					startActivity(intent);
				}
			}
			break;

		// Starts a cached download that plays the track when finished. The play request travels as
		// a PendingIntent carrying the track index, playlist id, manager prefix, title and a
		// PendingIntent that reloads the saved playlist; each PendingIntent gets its own request
		// code from IdGenerator so one does not replace another.
		case CONTEXT_MENU_CACHE_FILE: {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(index);
				if ( audioItem != null ) {
					boolean remoteStream = audioItem.type.isLiveStream();
					if ( audioItem.isDownloadable() && !remoteStream ) {
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if ( playlist != null ) {
							playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
						}

						String prefix = Radio5562_PlaylistManager.getPrefsName();

						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", prefix);

						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
						}

						Intent loadIntent = Radio5562_PlaylistManager.createLoadIntent(this, "Radio5562_playlist.json");

						int rc = IdGenerator.next();
						PendingIntent loadPendingIntent = PendingIntent.getService(this, rc, loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( actionIntent != null ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, true, actionIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", actionIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio5562");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}

		// Queues a download with no autoplay; live streams and items that cannot be downloaded are
		// skipped.
		case CONTEXT_MENU_START_DOWNLOAD_FILE: {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(index);
				if ( audioItem != null ) {
					boolean remoteStream = audioItem.type.isLiveStream();
					if ( audioItem.isDownloadable() && !remoteStream ) {
						if ( cacheService != null ) {
							cacheService.queueDownload(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
		}

		case CONTEXT_MENU_STOP_DOWNLOAD_FILE: {
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if ( playlist != null && cacheService != null ) {
				AudioItem audioItem = playlist.getItem(index);
				if ( audioItem != null ) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		case CONTEXT_MENU_START:
		case CONTEXT_MENU_PLAY:
			playTrack(index);

			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio5562");

			break;

		case CONTEXT_MENU_PLAY_PAUSE:
		{
			// Pause is sent only when the chosen row is the current track of this list inside the
			// service; other rows do nothing.
			if ( audioService != null ) {
				boolean loaded = (playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())    // is current track loaded in player
						&& playlist.isCurrentIndex(index));       // is current track the selected item
				if ( loaded ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}

		case CONTEXT_MENU_STOP:
			if ( audioService != null ) {
				boolean loaded = (playlist != null
					  && playlist.isSameAs(audioService.getPlaylist())    // is current track loaded in player
					  && playlist.isCurrentIndex(index));       // is current track the selected item
				if ( loaded ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case CONTEXT_MENU_TOGGLE_PLAYBACK:
		{
			// For the current track of this list, the player is reset and its saved cache progress
			// set to 0; for any other row only the cache progress is reset. The early return after
			// the redraw and the final return both report the item as handled.
			if ( audioService != null && playlist != null ) {
				boolean loaded = (playlist.isSameAs(audioService.getPlaylist())    // is current track loaded in player
								  && playlist.isCurrentIndex(index));       // is current track the selected item
				boolean needRefresh = false;
				if ( loaded ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					if ( cacheService != null ) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					needRefresh = true;
				}
				else if ( cacheService != null ) {
					cacheService.setProgress(playlist.getUri(index), 0);
					needRefresh = true;
				}

				if ( needRefresh ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}

			}
			break;
		}

		case CONTEXT_MENU_REMOVE_FILE_FROM_CACHE: {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(index);
				if ( audioItem != null ) {
					if ( cacheService != null ) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		}

		// Groups not handled here go to the superclass, which returns its own result.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio5562_activity_title);

		// Finish inflating the music controls from a stub

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if ( controlsStub != null ) {
			// The stub becomes the radio_controls layout; NO_ID as inflated id lets the inflated
			// root keep the id from its own layout.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View stubControls = controlsStub.inflate();

			if ( stubControls == null ) {
				controlsStub.setVisibility(View.GONE);
			}
		}


		// Each button is looked up only if not already set, and gets this activity as its click
		// listener when found.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		if ( stopButton == null ) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme value yet, so it is resolved once from AppNameResolver.
		if ( themeColor == -1 ) {
			themeColor = AppNameResolver.resolveId(this);
		}

		boolean showTrackInfoDlg;

		if ( savedInstanceState != null ) {

			// Restores the values written by onSaveInstanceState under the same keys.
			showTrackInfoDlg = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoDlg;

			lastBadHtml     = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
			// A saved lookup item means a lookup was in progress, so the dialog counts as showing
			// even if the flag was false.
			if ( trackInfoItem != null ) {
				showTrackInfoDlg = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showTrackInfoDlg = false;
		}

		Intent i = getIntent();
		// The autoplay index is read only on a fresh launch, so recreating the activity, for
		// example on rotation, does not start the track again.
		if ( null != i && null == savedInstanceState ) {
			autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		if ( !Radio5562_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio5562_track_types, R.array.Radio5562_track_files);

			// An expandable playlist is loaded from the saved JSON file with a maximum age of 24 *
			// 60 * 60 * 1000 = 86,400,000 ms; while a track info dialog is being restored the
			// maximum age is 0 instead.
			if ( playlistExpandable ) {
				needRefreshAction    = true;

				loadPlaylist(!showingTrackInfo && !showTrackInfoDlg ? 24 * 60 * 60 * 1000L : 0L);
			}
			else {
				// The playlist is built from the bundled resources.
				final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// The name and id given here match those expandPlaylist uses, so lists built
				// either way compare as the same playlist.
				pb.name = "Radio5562/radio_playlist_163255_130378_5562";
				Playlist.PlaylistBuilder
					cfg = pb
						.fromResources(
							this,
							R.array.Radio5562_track_files,
							R.array.Radio5562_track_titles,
							R.array.Radio5562_track_descriptions,
							R.array.Radio5562_track_types);
				cfg.source = Playlist.PlaylistSource.AUTOMATIC;
				cfg.shuffleMode = getCurrentShuffleMode();
				cfg.repeatMode = Playlist.RepeatMode.OFF;
				cfg.id = getClass().getName();

				playlist = cfg.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy, only a fresh launch recomputes the flags; a recreated
			// activity keeps its restored values. A running expansion shows the refresh animation.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Radio5562_track_types,
						R.array.Radio5562_track_files);
			}

			if ( Radio5562_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch ( id ) {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position; OK and cancel both mark the dialog as closed.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the item,
				// so a late result is not shown; when no task is running the listener does
				// nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Stop async and stop dialog.
						if ( activeTask != null ) {
							activeTask.cancel(true);
							activeTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			}

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		MenuItem item;

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Set up share button if enabled ---------------------------------------

		if ( shareMenuEnabled ) {
			item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set up refresh button if available ----------------------------------

		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start animation if we need to
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the superclass's three-argument overload, whose result is
		// returned.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the ad into the content ad layout again once the superclass signals a delayed ad
		// load.
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info lookup and drops the service reference as the activity goes away.
		if ( activeTask != null ) {
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean matched = true;

		switch ( item.getItemId() ) {

			case R.id.goto_current_track:
				// Scrolls the service's current track to the top of the list, or shows a toast
				// when this list is not playing or the service has no track.
				if (isPlayingThisPlaylist() && audioService.hasTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			// Refresh playlist, if available (no-op if not) -----------------

			case R.id.refresh: {
				// The list position is saved before a refresh starts, then the playlist is
				// expanded again.
				savePreferences();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio5562");
				Analytics.trackEvent("Radio", "Refresh", null);

				break;
			}

			// Repeat mode ---------------------------------------------------

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					matched = false;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					matched = false;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					matched = false;
				}
				break;

			case R.id.share: {
				// Share text comes from the service's now-playing text plus the item URI when
				// shareable; otherwise from this list's current item; otherwise from the app name.
				String now_playing = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String text = audioService.getNowPlayingText();
					if ( text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)) ) {
						now_playing = getString(R.string.listening_to, text);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ( item2 != null ) {
						if ( item2.isShareable() ) {
							if ( now_playing.length() > 0 ) {
								now_playing += " ";
							}
							now_playing += item2.uri;
						}
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					now_playing = describing(playlist.getCurrentItem());
				}

				if ( now_playing.length() == 0 ) {
					now_playing = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, now_playing);
				startActivity(shareIntent);
				break;
			}

			// Shuffle mode --------------------------------------------------

			case R.id.shuffle_mode_off:
				// The shuffle items set matched to false after changing the mode, so the
				// superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				matched = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				matched = false;
				break;

			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				matched = false;
				break;
		}

		if ( !matched ) {
			if ( super.onOptionsItemSelected(item) ) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback info each time the screen leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	/**
	 * True for a non-null URL that differs from the remembered bad one; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch ( id ) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless the dialog is marked as showing and its view exists.
				if ( !showingTrackInfo || trackInfoView == null ) {
					break;
				}

				TextView text;
				View heading, line;

				// Title is always set, if not then use generic title

				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( text != null ) {
					text.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Each optional section shows its heading, divider line and text together only
				// when its text is non-empty, and hides all three otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line    = trackInfoView.findViewById(R.id.artist_line);
				text    = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line    = trackInfoView.findViewById(R.id.album_line);
				text    = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line    = trackInfoView.findViewById(R.id.year_line);
				text    = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line    = trackInfoView.findViewById(R.id.shoutcast_line);
				text    = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line    = trackInfoView.findViewById(R.id.description_line);
				text    = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// The scroll offset is applied in a posted runnable, so it runs after
							// the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}

				break;

			}

			case DIALOG_PROGRESS: {
				final AudioItem audioItem = trackInfoItem;
				// A missing item cannot be looked up; a toast is posted and the failure is logged
				// to analytics.
				if ( audioItem == null ) {
					if ( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								Toast.makeText(Radio5562.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}

				// Live streams are looked up with StreamInfoTask, unless their URL is the
				// remembered bad one, in which case empty stream info is shown at once.
				if ( audioItem.type.isLiveStream() ) { // Radio stream

					if ( !isNewBadHtml(audioItem.uri) ) {
						// A known bad HTML file is not retrieved again.
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					else {
						trackInfoItem = audioItem;
						StreamInfoTask.ExpandListener onComplete = new StreamInfoTask.ExpandListener() {
							@Override
							public void onStreamInfo(final StreamInfo info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(final String html, final int errorCode) {
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(onComplete);
						activeTask = streamInfoTask;

						streamInfoTask.execute(new String[]{ audioItem.uri });
					}
					return;
				}

				trackInfoItem = audioItem;
				// The metadata callback clears the lookup state, then posts the dialog swap to the
				// UI handler and fills artist, album and year from the tags.
				MetadataListener onComplete = new MetadataListener() {
					@Override
					public void onMetadata(final TrackMetadata info) {
						// The file's tags fill artist, album and year; tags that could not be read
						// leave them blank.
						activeTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									trackInfoTitle       = audioItem.title;
									trackInfoShoutcast   = "";
									trackInfoArtist      = info != null ? info.artist : "";
									trackInfoAlbum       = info != null ? info.album : "";
									trackInfoYear        = info != null ? info.year : "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
								}
							});
						}
					}
				};

				// Bundled assets are read through an asset file descriptor; when the playlist has
				// a folder it is prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
				if ( audioItem.isAsset() ) {
					AssetInfoTask streamInfoTask = new AssetInfoTask(onComplete);
					activeTask = streamInfoTask;

					try {
						String path = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if ( audioFolder != null && !"".equals(audioFolder ) ) {
							path = audioFolder + "/" + path;
						}

						AssetFileDescriptor afd = getAssets().openFd(path);

						streamInfoTask.execute(new AssetFileDescriptor[]{ afd });
					}
					catch ( IOException exc_in ) {
						exc_in.printStackTrace();
						activeTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									Toast.makeText(Radio5562.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}

				// Remaining items are looked up by URI with RemoteInfoTask.
				RemoteInfoTask streamInfoTask = new RemoteInfoTask(onComplete);
				activeTask = streamInfoTask;
				streamInfoTask.execute(new String[]{ audioItem.uri });
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus playlistStatus =
				Radio5562_PlaylistManager.getStatus(this);

			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if ( trackInfoItem != null ) {
			state.putSerializable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing and its scroll view exists;
		// otherwise the key is left out and the restore falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady",   startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind the audio service if not already bound.

		if ( !serviceBound && !serviceBinding ) {

			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);

		}

		if ( audioReceiver == null ) {
			IntentFilter ifilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so the senders' intents must carry that
			// category to match.
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver(audioReceiver, ifilter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter ifilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ifilter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter ifilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistReceiver, ifilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the web playlist, if applicable.

		if ( playlistExpandable ) {
			boolean savingOrVerifying = Radio5562_PlaylistManager.isSavingOrExpanding(this);
			if ( !savingOrVerifying ) {
				savePlaylist();
			}
		}

		if ( loadTask != null ) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if ( serviceBound ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes setTrackTitle and the Stopped handler look them up
		// again after the next start.
		trackTitleView  = null;
		seekBar         = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if ( swatch != -1 ) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parent = getResources().getStringArray(R.array.activity_000_classes);
		return parent;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5562_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		// Passes this activity and the "material" key to the shared helper.
		return activityHelper.isReachable(this, "material");
	}

	/*
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track selected when it is still part of the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null ) {
				Playlist.prepare();
				if ( !oldPlaylist.matches(playlist) ) {
					if ( !oldPlaylist.isSameAs(newPlaylist) ) {
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					if ( newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()) ) {
						AudioItem oldTrack = audioService.getCurrentItem();
						if ( oldTrack != null ) {
							newIndex = newPlaylist.indexOf(oldTrack);          // get index of old track in new track list
							if ( newIndex == -1 ) {
								newIndex = newPlaylist.indexOfUri(oldTrack.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex(newIndex) ) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, so rows show the
				// service's real state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles playlist manager results: loaded and expanded lists replace the shown list, a
		 * missing file triggers an expansion, and an expansion error stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

				// Computed before the playlist field is replaced, so it tells whether the service
				// held no list or the old list of this screen.
				boolean ok = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// getCurrentShuffleMode is called before the replacement, so the new list inherits
				// the old list's shuffle mode while repeat is reset to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist temp = Radio5562_PlaylistManager.getCurrentPlaylist();
				if ( temp != null ) {
					playlist = temp;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					// A loaded list is written back at once through savePlaylist.
					savePlaylist();

					if ( ok ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					updatePlaybackUi();

					if ( audioService != null ) {
						if ( isPlayingThisPlaylist() ) {
							if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
								if ( blinker != null ) {
									blinker.start();
								}
							}
						}
					}

				}
			}
			else if ( "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {

				// There is no web playlist. Try to get one.
				expandPlaylist();

			}
			else if ( "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				// Same handling as a loaded list except for the save: expandPlaylist's request
				// already carries SAVE_AFTER_EXPANDING, and this branch does not call
				// savePlaylist.
				boolean ok = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist temp = Radio5562_PlaylistManager.getCurrentPlaylist();
				if ( temp != null ) {
					playlist = temp;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if ( ok ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				stopRefreshAnimation();

			}
			else if ( "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				return;
			}
			else if ( "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.ERROR".equals(action) ) {

				String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {

					// The STATUS extra must be the exact name of a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be the same object,
	 * stores it under PLAYLIST_MODE, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// These two items are synchronized.

		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}


	/**
	 * Sets the repeat mode through the service, on this list and in preferences under REPEAT_MODE;
	 * a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}

		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences tempPrefs = getPrefs();
		if ( tempPrefs != null ) {
			SharedPreferences.Editor editor = tempPrefs.edit();
			if ( editor != null ) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position, then consumes any autoplay request.
	 */
	private void updateAdapter() {
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio5562));

		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);		// don't use getSharedPreferences() which uses class name
		if ( prefs != null ) {
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}

		if ( playlist != null && audioService != null ) {

			if ( autoPlayTrackIndex >= 0 ) {
				// Autoplay starts only when the service is stopped, or paused on a different list,
				// matching the rule in onServiceConnected.
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !playingSame) ) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if ( autoPlayPending ) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !playingSame) ) {
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing to consume, and autoPlayPending keeps
				// its value.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Uses a fixed preference file name, so the shuffle and repeat modes are stored there
		// whatever the activity class is.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
		// The shuffle mode comes from this list first, then the service, and is SEQUENTIAL when
		// neither exists.
		Playlist.ShuffleMode mode = null;
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePreferences() {
		// Saves the first fully visible row, using 0 when none is fully visible, along with the
		// list's player state and current index, to this activity's own preferences.
		if ( layoutManager != null ) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisibleItemIndex == -1 ) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A swatch of -1 takes the text colour of the toolbar theme; with no toolbar theme the
	 * previous colour is kept. The colour tints the play, pause and stop buttons and the title and
	 * time text.
	 */
	private void applyToolbarColor(int swatch) {
		if ( swatch == -1 ) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( themeId != 0 ) {
				swatch = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
				toolbarThemeColor = swatch;
			}
		}
		else {
			toolbarThemeColor = swatch;
		}

		toolbarTextColor = toolbarThemeColor;
		int toolbarTextThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( toolbarTextThemeId != 0 ) {
			// toolbarTextColor becomes the theme's accent colour when a toolbar theme exists, with
			// the toolbar colour passed as the fallback.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTextThemeId), toolbarThemeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setTextColor(toolbarThemeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if ( currentTimeView != null ) {
			currentTimeView.setTextColor(toolbarThemeColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if ( stopButton != null ) {
			stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		// The lookup state is cleared at once, so a cancel arriving after this point has nothing
		// to cancel; the dialog swap is posted to the UI thread.
		activeTask = null;
		trackInfoItem = null;

		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		// With real stream info, the title gets the current song after a blank line, and a block
		// of status and listener lines is built; artist, album and year are always blank for
		// streams.
		String shoutcast;
		// The check against StreamInfo.empty() is by reference, not by content.
		if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
			final String newline = System.getProperty("line.separator");
			if ( streamInfo.getSongTitle().length() > 0 ) {
				trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// An online value other than 0 reads as online.
			shoutcast = getString(streamInfo.online != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline
				+ getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast   = shoutcast;
		trackInfoArtist      = "";
		trackInfoAlbum       = "";
		trackInfoYear        = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Registers a preset empty playlist with the manager before sending EXPAND with the four
	 * resource array ids and the JSON file name, then starts the refresh animation; the result
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5562_PlaylistManager.class);

		// Preset all the playlist characteristics ahead of time
		Playlist.PlaylistBuilder tempPlaylistBuilder = new Playlist.PlaylistBuilder(this);
		tempPlaylistBuilder.name = "Radio5562/radio_playlist_163255_130378_5562";
		tempPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		tempPlaylistBuilder.shuffleMode = getCurrentShuffleMode();
		tempPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		tempPlaylistBuilder.id = this.getClass().getName();

		Radio5562_PlaylistManager.setCurrentPlaylist(tempPlaylistBuilder.build());

		int filesId   = R.array.Radio5562_track_files;
		int titlesId  = R.array.Radio5562_track_titles;
		int descId    = R.array.Radio5562_track_descriptions;
		int typesId   = R.array.Radio5562_track_types;

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",        filesId);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",       titlesId);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descId);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",  typesId);

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5562_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist; ms is passed as the maximum age, for
	 * example 86,400,000 ms for one day, or 0 as used while a dialog is being restored.
	 */
	private void loadPlaylist(long ms) {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.LOAD", null, this, Radio5562_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5562_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist is handed over through a static holder rather than as an intent extra.

		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.SAVE", null, this, Radio5562_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5562_playlist.json");
		// The current playlist is placed in the manager's static holder before the SAVE request is
		// sent.
		Radio5562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/* Updates the UI to reflect whether music is playing or not. */

	private void updatePlaybackUi() {
		// Does nothing unless the service plays this list; the title is rewritten only when its
		// view reference was dropped.
		if ( audioService == null || !isPlayingThisPlaylist() ) {
			return;
		}

		if ( audioService.hasTrack() ) {
			if ( trackTitleView == null ) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			if ( pos != -1 ) {
				setTimeText(TimeFormatter.format(pos));
			}
			else {
				setTimeText("0:00");
			}
			// The pending updater is removed before a new one is posted, so only one progress loop
			// runs at a time.
			if ( audioService.isPlaying() && timeCurrentView != null ) {
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayButtons(audioService.isPlaying());
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayButtons(boolean playing) {
		// Play and pause swap visibility: pause shows only while the service is playing this list,
		// and stop is left as it is.
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playingThisPlaylist ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playingThisPlaylist ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package, whose result arrives in onActivityResult, while cancel or refusal drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					switch ( i ) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						}
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Requests storage permission if needed, then sets the track as a ringtone,
	 * notification or alarm sound.
	 *
	 * @param requestType context menu group of the request
	 * @param index track index
	 */

	private void requestStoragePermissionAndSet(int requestType, int index) {
		// The pending values are set first so the permission result callback can find the track.
		// When storage permission is missing, a rationale dialog or a direct request follows, with
		// requestType as the request code; when it is granted, the sound is set at once and the
		// pending request cleared.
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							switch ( i ) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from pendingRequestType when the
									// button is tapped.
									ActivityCompat.requestPermissions(
										Radio5562.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else {
			switch ( requestType ) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Write-settings access needs an explicit grant from API 23 on; earlier releases always
		// count as allowed.
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A single listener serves both buttons and tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {

		(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones, that the device has a phone radio; it
	 * then hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ( playlist == null ) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = null;
		if ( playlist.isValidIndex(index) ) {
			item = playlist.getItem(index);
		}
		if ( item == null ) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if ( item.type.isLiveStream() ) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ( !hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private boolean hasPhoneRadio() {
		// Counts as having a radio unless the telephony manager reports PHONE_TYPE_NONE; a missing
		// manager counts as having one.
		boolean hasPhoneRadio = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ( manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
			hasPhoneRadio = false;
		}
		return hasPhoneRadio;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Accepts only the ringtone, notification and alarm types, which are the only values
		// setAsRingtone receives here; any other value throws IllegalArgumentException.
		int resourceId;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	private static final String PREF_PLAYLIST_MODE  = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE    = "REPEAT_MODE";

	/**
	 * A null or empty message shows nothing; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if ( message == null || message.length() == 0 ) {
			return;
		}

		if ( toast == null ) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if ( toast != null ) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the saved state still restores
		// the title.
		statusText = text;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(text);
		}
	}

	/*
	   Starts playing the given track in the audio service.
	 */

	private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
			adapter != null
				? (AudioItem)adapter.getItem(trackIndex)
				: null;

		if ( item == null || audioService == null ) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE_RADIO;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);

		startService(intent);

		// Dropping the title view makes the next updatePlaybackUi rewrite the title for the new
		// track.
		trackTitleView = null;
		// When not yet bound, the play intent is reused to bind, and onServiceConnected then
		// refreshes the UI.
		if ( !serviceBound ) {
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	/**
	 * Without a menu item the request is stored in startProgressWhenReady for onCreateOptionsMenu;
	 * with one, the action view is expanded and the flag cleared.
	 */
	private void startRefreshAnimation() {
		boolean reset = refreshMenuItem == null;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = reset;    // see note in onCreateOptionsMenu()
	}

	private void stopRefreshAnimation() {
		// Collapses the action view if the item exists and always clears the stored request, so a
		// later menu build does not restart the animation.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
