/*
 * Drives an audio playlist screen. It builds a Playlist from resource arrays directly, or loads
 * and expands it through Radio5554_PlaylistManager service intents when the list is expandable. It
 * binds to AudioService for playback and mirrors that service's state in a play/pause/stop strip
 * and a RecyclerView of tracks. Buttons, list taps and menu items mostly become intents sent with
 * startService, and service state comes back through LocalBroadcastManager receivers that are
 * registered in onStart and unregistered in onStop. Track info is fetched by background tasks
 * while progress dialog 3 shows, then displayed in managed dialog 2. Setting a track as a
 * ringtone, notification or alarm sound passes a write-settings check and then a
 * storage-permission check, and the request is held in pendingRequestA/B until that flow ends.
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
import android.widget.AdapterView;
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
 * Acts as its own click, track-click and track-context-menu listener; refreshPlaylistView passes
 * this instance to the PlaylistAdapter for all three roles.
 */
public class Radio5554 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	// STATIC STATE ////////////////////////////////////////////////////////////////////////////////////////////////////

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean defaultEnabled = true;

	// CONTROLS ////////////////////////////////////////////////////////////////////////////////////////////////////////

	private View trackInfoView;
	/**
	 * The control views are looked up lazily with findViewById by the methods that use them, so
	 * null means not found yet.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * A null value doubles as a "title needs rewriting" mark. updateNowPlayingUi writes the
	 * now-playing text only when this is null, and playTrack and onStop reset it to force that
	 * rewrite.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Assigned only in resetProgress. progressUpdater and the POSITION_CHANGED handler update the
	 * seek bar when it is set and otherwise update just the time text.
	 */
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// MISC ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	int selectedColor = -1;
	/**
	 * Holds a pending ringtone-style request. A is the kind (1 ringtone, 2 notification, 3 alarm)
	 * and is reused as the permission request code; B is the track index. -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestA = -1;
	private int pendingRequestB = -1;

	// STATE ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * showToast reuses one Toast and only changes its text, so quick mode changes update a single
	 * toast instead of creating new ones.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColor. The text color tints the play, pause and stop buttons and
	 * colors the title and time texts.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * The last text given to setTrackTitle. It is saved in instance state, and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;

	/**
	 * serviceBound becomes true only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	/**
	 * serviceStarted is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceStarted = false;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager. It enables saving in onStop and reloading or expanding in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoPlayTrack is waiting, track 0 starts as soon as both the service and the
	 * playlist are available, in onServiceConnected or in refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Toggled on each blinker tick to alternate the time text's visibility.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction, so it posts to the thread that built the activity. Fetch-task
	 * callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both a service and a
	 * playlist consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * refreshMenuItem is set only when needRefreshAction keeps the refresh item in the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records a spin that was requested before that item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * The trackInfo fields hold the content of dialog 2. They are saved and restored across
	 * recreation so onPrepareDialog can rebuild the dialog with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Compared against a live stream's uri by isNewBadHtml and saved under LastBad7Html. It is
	 * volatile, so task threads reading it see the latest value.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. A non-null value means dialog 3 is in progress; it is
	 * Serializable so a fetch request survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it and drops
	 * it.
	 */
	TrackInfoTask2 infoTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The swatch color from onToolbarSwatchReady, applied as the background of the music controls.
	 */
	private int toolbarColor;

	// BROADCAST RECEIVERS + LOCAL BROADCAST MANAGER ///////////////////////////////////////////////////////////////////

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// PLAYLIST DATA ///////////////////////////////////////////////////////////////////////////////////////////////////

	private Playlist playlist;

	// CACHE DATA //////////////////////////////////////////////////////////////////////////////////////////////////////

	private TrackInfoTask cacheTask;

	// BOUND SERVICE ///////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean cacheBound;
	/**
	 * Taken from the binder's serviceRef, which may hand back null, so every use checks for null
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	// SERVICE CONNECTIONS /////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Once bound, the activity's list is reconciled with the service's. An empty or
			// missing service list receives ours. A service list that isSameAs ours replaces our
			// object, so both share one Playlist and the adapter shows the service's current
			// index. A different list keeps playing untouched.
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service playing this list is shown by the blinking time text.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the same value this screen sends in its intents and sets on
					// the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// The launch request plays its track only if the service is stopped, or paused on
				// another list, so music already playing from this list is not restarted.
				// Resetting autoPlayTrack to -1 makes the request one-shot.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlaylistPlaying())) {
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
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file before merging this screen's own cache file into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio5554_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Dropping cacheTask on disconnect means no task keeps referring to the lost service.
			cacheBound = false;
			cacheTask = null;
		}
	};

	// HANDLERS ////////////////////////////////////////////////////////////////////////////////////////////////////////

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text's visibility. With blinkVisible starting false, the
			// first tick hides the text and the second shows it again.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reschedules itself only while isPlaying is true, so a
	 * pause or stop ends the loop until updateNowPlayingUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			} else if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// getPosition returns -1 when there is no position; the time text then reads 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// The next poll is posted on whichever view exists, the seek bar when it has
					// been found and otherwise the time text.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// METHODS /////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index selects nothing and is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
		// Every play path on this screen logs the same Radio/Play event with this screen's name.
		Analytics.logEvent("Radio", "Play", "Radio5554");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted and a request is still
		// pending, the flow continues to the storage check; otherwise the pending request is
		// dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestA != -1 && pendingRequestB != -1) {
					checkStoragePermissionAndSet(pendingRequestA, pendingRequestB);
				}
			} else {
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play: {
			if (audioService == null) {
				return;
			}
			// Play hands this screen's list to the service first, so the track index in the intent
			// refers to it. The index is the playlist's current index, or 0 when there is no
			// playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			service.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
			service.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			startService(service);
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio5554");
			break;
		}
		case R.id.pause: {
			if (audioService == null) {
				return;
			}
			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
			break;
		}
		case R.id.stop: {
			if (audioService == null) {
				return;
			}
			Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(service);
			break;
		}
		case R.id.prev: {
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the local list's current index moves and the rows redraw, so the next
			// Play starts there.
			if (isPlaylistPlaying()) {
				Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.next: {
			// Follows the same split as Previous. Locally the list advances with reason MANUAL,
			// and Playlist decides what that means at the end of the list.
			if (isPlaylistPlaying()) {
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.indicator_shuffle: {
			// Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL. For
			// example, SHUFFLE becomes SEQUENTIAL with the "shuffle is off" message.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			String message = "";
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setPlaylistMode(shuffleMode, message);
			break;
		}
		case R.id.indicator_repeat: {
			// A missing playlist or repeat mode counts as OFF. Presses cycle OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, and each step shows its own message.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio5554_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The control strip is inflated from radio_controls. NO_ID keeps the id that the
			// layout gives the inflated root; the stub is hidden if inflation returns null.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are found once and given this activity as their click listener; onClick
		// tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Improves performance (as long as list contents don't change size)
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (selectedColor == -1) {
			// selectedColor holds AppNameResolver.resolveId's result, which is later passed to
			// AppNameResolver.getAppName for the fallback share text.
			selectedColor = AppNameResolver.resolveId(this);
		}

		boolean restored = false;
		if (savedInstanceState != null) {
			// restored becomes true when saved state shows the info dialog open or a fetch in
			// progress. The playlist load below then asks for max age 0 instead of one day.
			restored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
			if (pendingItem != null) {
				restored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A saved title is put back at once, before the service reconnects.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not replay
		// the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded through it and the result arrives
		// as a broadcast; any other list is built here from the resource arrays and shown at once.
		if (!Radio5554_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio5554_track_types,
					R.array.Radio5554_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start sends max age 86400000 ms, which is 24 hours; a restored dialog
				// state sends 0.
				long maxage = !showingTrackInfo && !restored ? 86400000L : 0L;
				loadPlaylist(maxage);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio5554/radio_playlist_163255_130378_5554";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio5554_track_files,
						R.array.Radio5554_track_titles, R.array.Radio5554_track_descriptions,
						R.array.Radio5554_track_types);
				// The id is the class name, the same id that expandPlaylist gives its placeholder
				// list.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is already loading or expanding, no new request is sent and its
			// broadcast supplies the list. A fresh start still recomputes whether the refresh
			// action is needed, and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio5554_track_types,
						R.array.Radio5554_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5554_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Two managed dialogs exist: 2 shows track info and 3 is the indeterminate progress dialog
		// shown while that info is fetched.
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both ways of closing dialog 2 clear showingTrackInfo, so saved state
							// stops restoring it.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling dialog 3 stops the fetch and removes the dialog, so the next
					// showDialog(3) builds a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon when visible, and removed from
		// the menu otherwise.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists. A spin requested before the menu
		// existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Out-of-range indexes get no menu at all.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry's group id names the action and its item id carries the track index;
			// onContextItemSelected reads both back. Group 6 opens track info.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a device with telephony, as hasPhone reports it.
		if (ringtoneAllowed && hasPhone()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, so AdapterView.INVALID_POSITION (-1) means there is no
		// track and the item goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1: // Set as ringtone
			if (!ringtoneAllowed) {
				break;
			} else if (canWriteSettings()) {
				checkStoragePermissionAndSet(1, trackIndex);
				return true;
			} else {
				requestWriteSettingsPermission(1, trackIndex);
				return true;
			}

		case 2: // Set as notification sound
			if (!notificationAllowed) {
				break;
			} else if (canWriteSettings()) {
				checkStoragePermissionAndSet(2, trackIndex);
				return true;
			} else {
				requestWriteSettingsPermission(2, trackIndex);
				return true;
			}

		case 3: // Set as alarm sound
			if (!alarmAllowed) {
				break;
			} else if (canWriteSettings()) {
				checkStoragePermissionAndSet(3, trackIndex);
				return true;
			} else {
				requestWriteSettingsPermission(3, trackIndex);
				return true;
			}

		case 4: // Share
			if (!shareAllowed) {
				break;
			} else {
				// The share text comes from nowPlayingText, with a fallback of listening_to plus
				// the app name if it comes back empty.
				String shareText = "";
				int stringResId = 0;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						shareText = nowPlayingText(playlistItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppNameResolver.getAppName(this, selectedColor));
						}
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(shareIntent);
						return true;
					} else {
						stringResId = R.string.error_could_not_get_selected_item;
					}
				} else {
					stringResId = R.string.error_no_playlist;
				}
				if (stringResId != 0) {
					Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case 6: // Track info dialog
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					// Only the item is stored here; onPrepareDialog for dialog 3 starts the
					// matching fetch.
					pendingItem = playlistItem;
					showDialog(3);
				}
			}
			break;

		case 11: // Download and play
			if (playlist == null) { break; }
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download-and-play requires a downloadable, non-live item.
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) { break; }
			// Each PendingIntent gets its own request code from IdGenerator.next().
			// PendingIntents compare intents without their extras, so reusing a code with flag 0
			// would return an earlier PendingIntent carrying another track's extras.
			int notificationId = IdGenerator.next();
			// The play intent carries the track index, player type, playlist id, manager action
			// prefix and title. It is wrapped in a PendingIntent that the cache service receives
			// with the download request.
			Playlist playlistCopy = playlist;
			String trackTitle = audioItem.title;
			Intent requestPlayIntentIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this,
					AudioService.class);
			requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
			requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			if (playlistCopy != null) {
				requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlistCopy.id);
			}
			requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
					Radio5554_PlaylistManager.getActionPrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", trackTitle);
			}
			// A second PendingIntent, wrapping the manager's load intent for this screen's
			// playlist file, travels inside the play intent as an extra.
			Intent requestLoadIntent = Radio5554_PlaylistManager.buildLoadIntent(this, "Radio5554_playlist.json");
			PendingIntent requestLoadIntentIntent = PendingIntent.getService(this, IdGenerator.next(),
					requestLoadIntent, 0);
			requestPlayIntentIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
					requestLoadIntentIntent);
			PendingIntent intent2 = PendingIntent.getService(this, notificationId, requestPlayIntentIntent, 0);
			if (intent2 == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
						.show();
				return true;
			}
			// A bound cache service is called directly; otherwise a DOWNLOAD intent carrying the
			// same uri and play PendingIntent starts the service.
			if (cacheService != null) {
				cacheService.download(audioItem.uri, false, true, intent2);
			} else {
				Intent intent1 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
				intent1.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
				intent1.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", intent2);
				startService(intent1);
			}
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio5554");
			return true;

		case 12: // Download
			if (playlist == null) { break; }
			AudioItem audioItem2 = playlist.getItem(trackIndex);
			if (audioItem2 == null || !audioItem2.isDownloadable() || audioItem2.type.isLiveStream()) { break; }
			// Queues a plain download with no autoplay, either directly or through a DOWNLOAD
			// intent with AUTOPLAY false.
			if (cacheService != null) {
				cacheService.queueDownload(audioItem2.uri);
			} else {
				Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem2.uri);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // Cancel download
			// Cancelling needs the bound cache service; without it the item is consumed with no
			// effect.
			if (playlist == null || cacheService == null) { break; }
			AudioItem audioItem3 = playlist.getItem(trackIndex);
			if (audioItem3 == null) { break; }
			cacheService.cancelDownload(audioItem3.uri);
			return true;

		case 14: // Play
		// Groups 14 and 15 both play the track.
		case 15:
			playTrack(trackIndex);
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio5554");
			return true;

		case 16: // Pause
			if (audioService == null) { break; }
			// Pause and Stop act only when the row is the current track of the list the service is
			// playing; other rows fall through to the final return true.
			boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isPlayingPlaylist ? playlist.isCurrentIndex(trackIndex) : false;
			if (!isPlayingCurrentTrack) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
			return true;

		case 17: // Stop
			if (audioService == null) { break; }
			boolean isPlayingPlaylist2 = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack2 = isPlayingPlaylist2 ? playlist.isCurrentIndex(trackIndex) : false;
			if (!isPlayingCurrentTrack2) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent service2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(service2);
			return true;

		case 18: // Reset position
			if (audioService == null || playlist == null) { break; }
			boolean isPlayingPlaylist3 = playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack3 = isPlayingPlaylist3 ? playlist.isCurrentIndex(trackIndex) : false;
			boolean handled = false;
			// For the current track of the playing list, the player is reset and the cached
			// progress is set to 0. For any other track, only the cached progress is zeroed, and
			// only when the cache service is bound. The rows redraw only if something changed.
			if (isPlayingCurrentTrack3) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.resetPlayer();
				if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
				}
				handled = true;
			} else if (cacheService != null) {
				cacheService.setProgress(playlist.getUri(trackIndex), 0);
				handled = true;
			}
			if (handled) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19: // Delete
			if (playlist == null) { break; }
			AudioItem audioItem5 = playlist.getItem(trackIndex);
			if (audioItem5 == null) { break; }
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent.
			if (cacheService != null) {
				cacheService.deleteCachedFile(audioItem5.uri);
			} else {
				Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem5.uri);
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Disabled groups and items with missing data still report the menu item as handled.
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout that onCreate used.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any info fetch is cancelled and the service reference dropped before the superclass
		// tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items that set handled skip the superclass. The shuffle items and the repeat items
		// with no playlist are also passed to super, and the method returns false only when super
		// also declines.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved first because expansion replaces the list, and
			// refreshPlaylistView scrolls back to the saved listIndex.
			savePlaylistPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio5554");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.goto_current_track:
			// Scrolls so the service's current track sits at the top of the list.
			if (isPlaylistPlaying() && audioService.hasTrack()) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			handled = true;
			break;

		case R.id.share: {
			String shareText = "";
			// Prefers the service's now-playing text, unless it is empty or equals no_track, and
			// appends the uri for shareable items. Without a service track it uses the local
			// current item, and as a last resort it uses the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = nowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, selectedColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here stores the scroll row, player state and current index whenever the screen
		// leaves the foreground.
		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. Dialog 2 is filled from the trackInfo fields; dialog 3 starts
		// the fetch that later fills them.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown together when its text is
			// non-empty and hidden together otherwise. A missing title shows track_has_no_title
			// instead.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title);
				titleTextView.setText(titleText);
			}

			View artistHeadingView = (View)trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = (View)trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = (View)trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = (View)trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = (View)trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = (View)trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = (View)trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = (View)trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable, after the
					// description has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no item to fetch, dialog 3 is dismissed through the handler and the error is
			// logged.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialog(3);
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// A live stream gets a StreamInfoTask, unless its uri equals lastBadHtml, in which
			// case empty stream info is shown at once.
			if (pendingItem.type.isLiveStream()) {
				if (isNewBadHtml(pendingItem.uri)) {
					final AudioItem item = pendingItem;
					StreamInfoTask.ExpandListener streamTaskListener = new StreamInfoTask.ExpandListener() {
						@Override
						public void onStreamInfo(StreamInfo result) {
							showTrackInfo(item, result);
						}

						@Override
						public void onError(String error, int code) {
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(streamTaskListener);
					infoTask = streamTask;
					streamTask.execute(pendingItem.uri);
				} else {
					showTrackInfo(pendingItem, StreamInfo.empty());
				}
			} else if (pendingItem.isAsset()) {
				// An asset is read through a file descriptor from the app's assets. A non-empty
				// playlist folder is prefixed, so folder radio and uri a.mp3 open radio/a.mp3.
				final AudioItem item = pendingItem;
				MetadataListener assetTaskListener = new MetadataListener() {
					@Override
					public void onMetadata(TrackMetadata result) {
						showTrackTags(item, result);
					}
				};
				AssetInfoTask assetTask = new AssetInfoTask(assetTaskListener);
				infoTask = assetTask;
				try {
					String assetUri = pendingItem.uri;
					String assetFolder = playlist != null ? playlist.folder : null;
					if (assetFolder != null && !"".equals(assetFolder)) {
						assetUri = assetFolder + "/" + assetUri;
					}
					AssetFileDescriptor afd = getAssets().openFd(assetUri);
					assetTask.execute(afd);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								String title = item.title;
								trackInfoTitle = title;
								String shoutcastInfo = item.description;
								trackInfoShoutcast = shoutcastInfo;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException))");
							}
						});
					}
				}
			} else {
				// Any other item has its tags fetched from its uri by RemoteInfoTask.
				final AudioItem item = pendingItem;
				MetadataListener remoteTaskListener = new MetadataListener() {
					@Override
					public void onMetadata(TrackMetadata result) {
						showTrackTags(item, result);
					}
				};
				RemoteInfoTask remoteTask = new RemoteInfoTask(remoteTaskListener);
				infoTask = remoteTask;
				remoteTask.execute(pendingItem.uri);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// Request codes 1 to 3 are the pending kinds. A grant runs the set with the stored
			// track; the pending pair is cleared afterwards in every case, including the default.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingRequestA = -1;
		pendingRequestB = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists: if the manager's status is EXPANDED the list is expanded again, if
		// it is SAVED the saved file is reloaded with a one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio5554_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putSerializable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the previous
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true; // Ensure at most one invocation
			// Binding uses a START intent with player type 3; onServiceConnected receives the
			// service.
			Intent service = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this,
					AudioService.class);
			service.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Service broadcasts are ignored by the receiver unless the service is playing this
			// list.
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
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This acts only if audioService still holds a reference from an earlier binding, because
		// onServiceDisconnected and onStop leave that field set.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Don't save playlist if a "load" or "expand" operation is currently in progress
		if (playlistExpandable && !Radio5554_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		// Any cache-sync pass is cancelled before the services it uses are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the title view makes updateNowPlayingUi rewrite the title after restart. The
		// poller is removed from the time text, and the blink and spinner are stopped.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// A swatch of -1 leaves the control background unchanged; the text color is applied either
		// way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// * BROADCAST RECEIVERS **********************************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this list.
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			} else if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
				// Preparing shows the new title and the pause button and resets progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets progress and shows play. A real title is blanked, while the
				// no_track text stays.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing runs the full refresh, which also restarts the once-a-second poller.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts the blinking time text.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// The rows redraw after every state change so each row's state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String progressText = TimeFormatter.format(progress);
					setCurrentTimeText(progressText);
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					String progressText = TimeFormatter.format(progress);
					setCurrentTimeText(progressText);
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title holds
				// real text, a new text blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				String error = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service had no list, or the same list, is decided before the field
				// is replaced, so the comparison uses the old playlist.
				boolean setupSameList = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSameAs(playlist)) {
						setupSameList = true;
					}
				}
				// The loaded list has its repeat mode set to OFF and keeps the current shuffle
				// mode. It then receives the service's state, is redrawn, saved and handed to the
				// service.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio5554_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistAndMediaData(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (setupSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or too-old saved file leads to an expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like LOADED except that no SAVE is sent, because the EXPAND request
				// already asks the manager to save after expanding. The spinner stops even when no
				// playlist arrived.
				boolean setupSameList = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSameAs(playlist)) {
						setupSameList = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio5554_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistAndMediaData(playlist);
					refreshPlaylistView();
					if (setupSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field, which stays untouched. Only
				// ERROR_EXPANDING stops the spinner.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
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
			} else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// * CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG *** CONFIG ***

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5554_activity_title);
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
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared static helper with the key material.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// * UTILITY ********************************************************************************************************

	private static String analyticsEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void applyToolbarColor(int textColor) {
		// With -1, the text color is derived from the toolbar theme when the theme attribute
		// resolves to a non-zero id; otherwise the previous toolbarTextColor is kept.
		if (textColor == -1) {
			// Derive the text color from the toolbar theme's background
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		// The accent starts as the text color, and the theme's accent replaces it when the theme
		// resolves.
		toolbarAccentColor = toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), toolbarTextColor);
		}

		// The controls are looked up afresh here instead of through the cached fields.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTextColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarTextColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void checkStoragePermissionAndSet(int requestA, int requestB) {
		// The request is stored first because the dialog listener and onRequestPermissionsResult
		// both read it later.
		pendingRequestA = requestA;
		pendingRequestB = requestB;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted yet. Show rationale for requesting it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, a dialog explains the request; OK asks for the
				// permission using the kind as the request code.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission when the user presses 'OK'.
							ActivityCompat.requestPermissions(Radio5554.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestA);
							break;
						// showPermissionDialog routes the Cancel button to this same listener, so
						// any button other than OK ends up here and clears the request.
						default:
							pendingRequestA = -1;
							pendingRequestB = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestA = -1;
						pendingRequestB = -1;
					}
				});
			} else {
				// Request the permission. The result will be received in the local
				// onRequestPermissionsResult() callback method.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestA);
			}
		} else {
			// With storage permission already granted, the set runs at once for the matching
			// ringtone type, and the pending pair is cleared.
			switch (requestA) {
			case 1:
				setAsRingtoneOrSound(requestB, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(requestB, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(requestB, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestA = -1;
			pendingRequestB = -1;
		}
	}

	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio5554_PlaylistManager.class);
		// An empty placeholder list with this screen's name, modes and id is registered with the
		// manager before the EXPAND intent is sent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio5554/radio_playlist_163255_130378_5554";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio5554_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager receives the four resource-array ids and the file name, and is asked to save
		// after expanding. Its result arrives as PLAYLIST_EXPANDED or ERROR.
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio5554_track_files);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio5554_track_titles);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio5554_track_descriptions);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio5554_track_types);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5554_playlist.json");
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshSpinner();
	}

	private SharedPreferences getPlayerPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode != null) {
			return shuffleMode;
		}
		// The mode comes from the local playlist first, then from the service, with SEQUENTIAL as
		// the default.
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private String getRingtoneTypeName(int type) {
		int stringResId;
		// Callers pass only the three RingtoneManager types checked here; any other type throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			stringResId = R.string.alarm_sound;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			stringResId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			stringResId = R.string.ringtone;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(stringResId);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 (M), write-settings access is not checked at runtime, so the result is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds the same list as this screen, whether or not it is playing
		// right now.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCachedFilePresent(String fileName) {
		// Requires the bound cache service and a non-empty name, then checks that the file exists
		// at the service's cached path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		// The do/while(false) block is used so break can skip to the final wrapping.
		do {
			if (item == null) { break; }
			String titleText = item.title;
			// An item with no title shares its uri, or an empty string when the uri is empty as
			// well.
			if (titleText == null || titleText.length() <= 0) {
				if (item.uri == null || item.uri.length() <= 0) {
					break;
				}
				nowPlaying = item.uri;
				break;
			}
			String albumText = item.album;
			String artistText = item.artist;
			String shoutcastText = item.year;
			boolean hasAlbumText = albumText != null && albumText.length() > 0;
			boolean hasArtistText = artistText != null && artistText.length() > 0;
			boolean hasShoutcastText = shoutcastText != null && shoutcastText.length() > 0;
			// Present parts are added in parentheses, separated by commas, in the order album,
			// artist, year. For example, title Song, album A and year 1999 give Song (A, 1999).
			if (hasAlbumText || hasArtistText || hasShoutcastText) {
				titleText = titleText + " (";
				if (hasAlbumText) {
					titleText += albumText;
					if (hasArtistText) {
						titleText += ", " + artistText;
					}
					if (hasShoutcastText) {
						titleText += ", " + shoutcastText;
					}
				} else {
					if (!hasArtistText) {
						if (hasShoutcastText) {
							titleText += shoutcastText;
						}
					} else {
						titleText += artistText;
						if (hasShoutcastText) {
							titleText += ", " + shoutcastText;
						}
					}
				}
				titleText += ")";
			}
			// Shareable items have their uri appended after a space. The result is then wrapped in
			// listening_to.
			if (item.isShareable()) {
				if (titleText.length() > 0) {
					titleText += " ";
				}
				titleText += item.uri;
			}
			nowPlaying = titleText;
		} while (false);
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, using 0 when no row is fully visible, together
			// with the player state name and current index. commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio5554));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaylistPosition, or to 0 when none is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A launch index plays only if the service is stopped, or paused on a different list.
			// Either request is consumed here; when neither exists the method returns early.
			if (autoPlayTrack >= 0) {
				boolean setupSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !setupSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean setupSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !setupSameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void loadPlaylist(long maxAgeInMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file
		// within the age limit is loaded, and PlaylistManagerReceiver then expands instead.
		Intent service = new Intent("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.LOAD", null, this,
				Radio5554_PlaylistManager.class);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5554_playlist.json");
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(service);
	}

	private boolean isNewBadHtml(String url) {
		// A null url gives false. While lastBadHtml is null, any non-null url counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	private void playTrack(int trackIndex) {
		// The local current index moves first. The item is then read through the adapter, and
		// nothing is sent when there is no adapter or no item.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		boolean audioAvailable = item != null;
		if (audioAvailable && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
			startService(service);
			// Clearing the title view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind it;
			// otherwise the UI refreshes at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void setAsRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage and a valid index. Live streams are refused, and so
		// are ringtones on devices without a phone.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									Toast.LENGTH_LONG)
							.show();
				} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service receives the item, the playlist folder and the ringtone type;
					// its outcome is broadcast to SetRingtoneReceiver.
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		// The mode is set on both the local and the service playlist objects, which may be one
		// object, and stored by name under PLAYLIST_MODE. Menu choices pass a null message, so
		// they show no toast.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
		if (playlist2 != null) {
			playlist2.shuffleMode = newMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter, the local list through its field. The name
		// is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTrackTitle(String text) {
		// statusText changes even when the view cannot be found, so saved state keeps the latest
		// title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.SAVE", null, this,
				Radio5554_PlaylistManager.class);
		service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5554_playlist.json");
		// The playlist is registered with the manager before the SAVE intent for this screen's
		// file is sent.
		Radio5554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/*
	 * Hands the new playlist to the audio service, carrying over the current track and playback state when the
	 * service is already playing the same list.
	 */
	private void updatePlaylistAndMediaData(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service list does not match ours but is the same list as the new one,
				// the new list's current index is moved to the service's current item. The service
				// list's own index is used while its item equals the service's item; otherwise the
				// new list is searched by item, then by uri. If the track was at 4 in the old list
				// and is found at 6, the new index is 6.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or any index out of range, leaves the new list's index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a list, matching or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int requestA, int requestB) {
		pendingRequestA = requestA;
		pendingRequestB = requestB;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestA = -1;
					pendingRequestB = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// OK opens the system write-settings screen for this package; its result
					// returns to onActivityResult with code 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestA = -1;
					pendingRequestB = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The Toast is created with empty text only once; later messages reuse it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startRefreshSpinner() {
		// Without the menu item, the spin is only recorded in refreshSpinning, and
		// onCreateOptionsMenu starts it once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The time text is also forced visible, so stopping mid-blink does not leave it hidden.
		// This needs timeCurrentView to have been found.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateNowPlayingUi() {
		// Acts only while the service is playing this list.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the poller before posting it keeps at most one once-a-second chain
					// queued on the time text.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// The buttons follow the service's isPlaying even when it has no track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The pending fetch is cleared on the calling thread, and the dialog work is posted to the
		// handler.
		infoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String shoutcastInfo = "";
				// Only a real result adds stream details; the comparison with StreamInfo.empty()
				// is by identity. For example, title "Radio" with info "X" becomes "Radio", two
				// line separators, then "X". A streamStatus of 0 reads as offline.
				if (result != null && result != StreamInfo.empty()) {
					// The stream details are five lines: online or offline status, current and
					// unique listeners, peak, maximum and bitrate.
					String newLine = System.getProperty("line.separator");
					String info = result.getSongTitle();
					String title = info.length() > 0 ? item.title + newLine + newLine + info : item.title;
					trackInfoTitle = title;
					String mountStatus = getString(result.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
					String currentListeners = getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners);
					String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
					String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
					shoutcastInfo = mountStatus + newLine + currentListeners + newLine + peakListeners + newLine
							+ maxListeners + newLine + bitrate;
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				// The analytics label is Valid 7.html when isNewBadHtml accepts the uri, and
				// Invalid 7.html otherwise.
				String eventDescription = "Invalid 7.html";
				if (isNewBadHtml(item.uri)) {
					eventDescription = "Valid 7.html";
				}
				Analytics.trackEvent("Radio", "Show Track Info", eventDescription);
			}
		});
	}

	/**
	 * A file's tags fill artist, album and year; tags that could not be read (null) leave them
	 * blank. Like showTrackInfo, the pending fetch is cleared first and the UI work is posted.
	 */
	private void showTrackTags(final AudioItem item, final TrackMetadata result) {
		infoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// A null result leaves artist, album and year as empty strings, while the title
				// and description still come from the item.
				trackInfoArtist = result != null ? result.artist : "";
				trackInfoAlbum = result != null ? result.album : "";
				trackInfoYear = result != null ? result.year : "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
			}
		});
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing and holding this list; play is shown in
		// every other case. Exactly one of the two is visible when both are found.
		boolean showOnlyPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showOnlyPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showOnlyPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with current playback. The task returns whether any record changed, and the radio field must
	 * be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio5554 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (radio.playlist != null && radio.cacheService != null) {
				// storageReady is NetworkState.isWifi(); a downloaded flag is kept only when it is
				// true and the cached file exists.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean playingThisList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no item of this list counts as current.
					AudioItem currentItem = playingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, s = radio.playlist.size(); i < s && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String href = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (radio.cacheService.isTracked(href)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(href);
							if (cacheItem.downloaded) {
								// A downloaded record without its file is marked not downloaded. A
								// DOWNLOADED state without the flag gets the flag if the file
								// exists, and is reset to NONE otherwise.
								if (!(storageReady && radio.isCachedFilePresent(cacheItem.fileName))) {
									radio.cacheService.setDownloaded(href, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.cacheService.setDownloaded(href, true);
								} else {
									radio.cacheService.setStatus(href, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are re-queued when downloading is allowed and the item
							// is downloadable and not live.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.cacheService.queueDownload(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !isCurrentItem)) {
								// A PLAYING or STREAMING record that is not the current track of
								// the playing list is set to STOPPED.
								radio.cacheService.setStatus(href, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused.
						if (playingThisList && isCurrentItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(href, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setStatus(href, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(href, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags and the DOWNLOADED state are
					// checked against the files on disk.
					for (int i = 0, s = radio.playlist.size(); i < s && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String href = item.uri;
						if (radio.cacheService.isTracked(href)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(href);
							if (cacheItem.downloaded) {
								if (storageReady && radio.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								radio.cacheService.setDownloaded(href, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageReady && radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.cacheService.setDownloaded(href, true);
								} else {
									radio.cacheService.setStatus(href, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The change flag is boxed because this raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The rows redraw only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
