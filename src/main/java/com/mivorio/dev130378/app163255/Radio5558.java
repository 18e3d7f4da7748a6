/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, binds to AudioService for
 * playback, and talks to Radio5558_PlaylistManager through intents to load, expand and save that
 * playlist. The playlist field is the shared hub. It is built from resource arrays or taken from
 * the manager's broadcasts, pushed into the service, reconciled with the service's own copy, and
 * drawn by PlaylistAdapter. onStart binds the service and registers three local receivers; onStop
 * undoes both, so service and broadcast callbacks only arrive between the two. Context menu
 * entries lead to ringtone setting behind two permission steps, sharing, cache downloads and a
 * two-stage track info dialog.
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
 * Implements the adapter callbacks so PlaylistAdapter can send row taps to onTrackClick and long
 * presses to onCreateTrackContextMenu. refreshPlaylistView passes this activity to the adapter
 * constructor three times, once for each listener role.
 */
public class Radio5558 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the parent
     * screen with the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    // Configuration Changes
    // ---------------------
    private int displayRotation = -1;

    // Theme and Style
    // ---------------

    private int toolbarColor;

    // Content
    // -------

    int appIconResId = -1;
    /**
     * Fetched once in onCreate. All three receivers are registered and unregistered through this
     * manager, so they only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * playlistExpandable picks the source: the manager service (load, expand, save) or a playlist
     * built straight from resource arrays. autoPlayPending asks for track 0 to start once playlist
     * and service are both present. retainingInstance is true only between
     * onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;

    /**
     * Legacy managed-dialog ids. DIALOG_GET_AUDIO_ITEM_INFO shows a spinner and, in
     * onPrepareDialog, starts the metadata fetch. DIALOG_SHOW_AUDIO_ITEM_INFO then shows the
     * fields the fetch filled in.
     */
    private final static int DIALOG_SHOW_AUDIO_ITEM_INFO = 2;
    private final static int DIALOG_GET_AUDIO_ITEM_INFO = 3;

    // Context Menu Groups
    // -------------------
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Menu group ids. onCreateTrackContextMenu adds each entry with one of these as groupId and
     * the playlist position as itemId. onContextItemSelected switches on getGroupId and reads the
     * position back from getItemId, so every group and command value here must be distinct.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * The command ids share one groupId space with the MENU_GROUP values above (1 to 3 against 4,
     * 6 and 11 to 19). Among these commands, onCreateTrackContextMenu in this class adds only
     * SHARE_ITEM and SHOW_FILE_INFO. onContextItemSelected handles all of them by group.
     */
    private static final int AUDIO_COMMAND_SHARE_ITEM = 4;
    private static final int AUDIO_COMMAND_SHOW_FILE_INFO = 6;
    private static final int AUDIO_COMMAND_DOWNLOAD_AND_PLAY_FILE = 11;
    private static final int AUDIO_COMMAND_DOWNLOAD_FILE = 12;
    private static final int AUDIO_COMMAND_CANCEL = 13;
    private static final int AUDIO_COMMAND_DOWNLOAD_AND_PLAY_FILE_AS_MEDIA = 14;
    private static final int AUDIO_COMMAND_PLAY_AS_MEDIA = 15;
    private static final int AUDIO_COMMAND_PAUSE_FILE = 16;
    private static final int AUDIO_COMMAND_STOP_FILE = 17;
    private static final int AUDIO_COMMAND_RESET_FILE = 18;
    private static final int AUDIO_COMMAND_DELETE_CACHED_FILE = 19;

    // Permission Requests
    // -------------------
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode.
     * They share numbers 1 to 3 with the menu groups, but the two sets are never compared with
     * each other; each switch maps a code to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Layout
    // ------
    protected RecyclerView recyclerView;
    /**
     * Saves and restores the list's scroll position. savePlaybackPosition stores the first fully
     * visible row, and refreshPlaylistView scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the last text given to setTrackTitle, even while the title view is missing. It goes
     * into the instance state, so a recreated activity shows it before the service reconnects.
     */
    private String statusText;
    /**
     * Set only when needRefreshAction keeps the refresh item in the menu. Expanding its action
     * view shows refresh progress and collapsing it hides the progress.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh-progress request that came before the options menu
     * existed; onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * Comes from the launch intent's "AutoPlayTrack" extra, and -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both playlist and service acts on
     * it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;

    // Playback
    // --------
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist the list draws and the service gets. It is replaced by the manager's playlist
     * on load or expand, and by the service's own instance when onServiceConnected finds isSameAs
     * true.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheTask;

    /**
     * Found in onCreate after the control stub is inflated. updatePlayPauseButtons looks them up
     * again if they are null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Nulled in onStop and found again lazily in resetProgress. progressUpdater chooses the view
     * it reposts itself on by whether this is null.
     */
    private SeekBar seekBar;
    /**
     * trackTitleView is nulled in onStop and in playTrack so the next setTrackTitle finds it
     * afresh. refreshPlaybackUi reads null as a sign to pull the now-playing text from the
     * service. timeCurrentView is found lazily by setTimeText.
     */
    private TextView trackTitleView, timeCurrentView;

    // Track/Stream Info
    // -----------------
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog. showTrackInfo or the metadata callback fills these,
     * onSaveInstanceState saves them, and onPrepareDialog reads them; a null or empty value hides
     * that section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll view's offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched: set before showDialog(DIALOG_GET_AUDIO_ITEM_INFO) and
     * cleared when the fetch ends or is cancelled. It is saved as a Serializable; a non-null
     * restored value makes onCreate treat track info as being restored.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask2 infoTask;
    /**
     * isNewTrackInfoHtml treats a uri equal to this value as not new. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, new info resets it to 0,
     * and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;

    // Status
    // ------

    private Toast toast = null;
    /**
     * The PERMISSION_REQUEST_* code and playlist position waiting on a storage-permission or
     * write-settings grant; -1 in both means nothing is pending. Cancel and negative paths reset
     * both.
     */
    private int pendingRequestCode = -1, pendingRequestValue = -1;

    // Host Application Constants and Settings
    // ---------------------------------------

    private static final int REQUEST_CHANGE_SETTINGS = 50;

    // One day.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Replaced in onCreate by applyToolbarColor and again in onToolbarSwatchReady. It tints the
     * play, pause and stop icons and colours the title and time text.
     */
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Derived from toolbarThemeColor through the toolbar theme in applyToolbarColor. If the theme
     * attribute does not resolve, it equals the theme colour.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Menu switches. onCreateTrackContextMenu adds the ringtone, notification and alarm entries
     * only when their flag is true, and onContextItemSelected checks the same flag again before
     * acting. The ringtone entry also needs a telephony-capable device.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry in the context menu; shareMenuVisible decides
     * whether onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blinker tick, so the elapsed-time view alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. Info task callbacks use it to touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Analytics
    // ---------

    private static String getAnalyticsEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Audio Constants and Settings
    // ----------------------------

    private static final String audioPreferencesName = "com.mivorio.dev130378.app163255.AudioActivity";
    /**
     * Keys in the audioPreferencesName preferences. setPlayOrder and setRepeatMode store
     * mode.name(), so the values are enum constant names such as "SHUFFLE" or "ALL_TRACKS".
     */
    private static final String playlistModeKey = "PLAYLIST_MODE";
    private static final String repeatModeKey = "REPEAT_MODE";

    /**
     * Set when the cache connection connects. The download, cancel, delete and reset commands call
     * it directly when it is non-null; download and delete otherwise start AudioCacheService with
     * an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, gets the service from the ServiceBinder's serviceRef and marks it bound. It then
     * selects the file named by audioCacheFilename before calling loadAndMerge with this screen's
     * "Radio5558_cache.dat".
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(audioCacheFilename);
            audioCacheService.loadAndMerge("Radio5558_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheTask are cleared; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is found lazily and may be missing, so ticks do nothing until it exists.
            // Worked example: blinkState starts false, so the first tick hides the time, the
            // second shows it, and so on.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ?
                        View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Read by the cache connection above when it selects the cache file.
     */
    private final static String audioCacheFilename = "audio_cache.dat";

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * action checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is in
     * flight. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the shared ServiceBinder, whose serviceRef is dereferenced to reach
            // the running AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes first. refreshPlaybackUi returns at once unless the service's playlist
            // isSameAs ours, so controls only reflect playback of this list.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles playlists. If the service holds a non-empty playlist that isSameAs ours,
            // this screen adopts the service's instance so both share one current index and state.
            // A different non-empty service playlist is left alone. A null or empty one is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it gets ours with autoplay off; later
                    // play commands pick the track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The launch-intent index wins over autoPlayPending. It plays only when the
                // service is stopped, or paused on another list. Example: opened with
                // AutoPlayTrack=2 while the service is paused on this same list, nothing starts
                // and the index still resets to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaylistPlaying())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    // autoPlayPending is already cleared, so the return only skips the track-0
                    // branch below.
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Non-null while registered. onStop unregisters and nulls each one so the next onStart creates
     * a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and nulled in onStop.
     */
    private PlaybackCacheSyncTask cacheSyncTask;


    // Lifecycle Methods
    // -----------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below need the layout. This class supplies it only through its
        // setContentView() override, so they must follow super.onCreate.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialization
        // --------------
        setToolbarTitle(R.string.Radio5558_activity_title);

        // Player Controls
        // ---------------

        // Inflate the stub with the radio controls.

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from a layout variant. With NO_ID, the inflated radio_controls
        // root keeps its own id instead of being given one by the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                // Could not inflate. Hide the stub layout completely.
                controlsStub.setVisibility(android.view.View.GONE);
            }
        }

        // Each button may be missing. Only the ones found get this activity as their click
        // listener, and onClick dispatches on the view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Content
        // -------

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need not
        // trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. The share paths later use it to build the app-name fallback text.
        if (appIconResId == -1) {
            appIconResId = AppNameResolver.resolveId(this);
        }

        // Restore State
        // -------------
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was pending.
        // The playlist load below then uses a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Read with the same key onSaveInstanceState writes.
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.
                    getSerializable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as restoring track info.
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text in statusText again and shows it if the title view
            // exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh-action state and playlist mode, so the menu is
            // rebuilt the same way after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Setup Playlist
        // --------------

        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh or recreated screen does not start at track 0 unless something sets this later.
        autoPlayPending = false;

        // When the manager is not already loading, the track type and file arrays decide whether
        // the list must come from the manager. Expandable lists are loaded from the saved JSON,
        // with a max age of one day, or 0 while track info is shown or restored.
        if (!Radio5558_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5558_track_types,
                    R.array.Radio5558_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // A fixed list is built from four parallel resource arrays. On a first create both
                // playlist and audioService are still null, so getPlayOrder returns SEQUENTIAL;
                // repeat starts OFF. refreshPlaylistView then attaches the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio5558/radio_playlist_163255_130378_5558";
                builder = builder.fromResources(this,
                        R.array.Radio5558_track_files,
                        R.array.Radio5558_track_titles,
                        R.array.Radio5558_track_descriptions,
                        R.array.Radio5558_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working and will broadcast its result. A fresh start
            // recomputes the flags; a recreation keeps the restored ones. If an expansion is
            // running, the refresh progress is shown or queued.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio5558_track_types,
                        R.array.Radio5558_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio5558_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Stores the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    private void savePlaybackPosition() {

        // Stores the list's scroll row, plus the playlist's player state name and current index,
        // in this activity's private preferences. findFirstCompletelyVisibleItemPosition returns
        // -1 when no row is fully visible (an empty list, or a row taller than the screen), and
        // that is stored as 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private void loadPlaylist(final long maxAgeMillisecs) {
        // Sends a LOAD request with the JSON file name and max age. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and NOT_LOADED falls
        // back to startPlaylistExpand.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.LOAD",
                null, this, Radio5558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5558_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void startPlaylistExpand() {
        // Builds a playlist template (name, source, order, repeat, id) without track data and
        // parks it with the manager before sending EXPAND. EXPAND carries the four resource array
        // ids and asks the manager to save when done. PLAYLIST_EXPANDED then returns the result
        // through getCurrentPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio5558_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio5558/radio_playlist_163255_130378_5558";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Set before startService, so the template is in place when the EXPAND intent is
        // delivered.
        Radio5558_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5558_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5558_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5558_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5558_track_types);

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5558_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or marks it for onCreateOptionsMenu if the menu does not
        // exist yet.
        updateRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so changes made in the preferences screen take effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. The intent carries the START action and the player type
        // extra, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These five actions are exactly the ones AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The five manager results PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On first start this returns at once because audioService is still null. On a restart,
        // the reference kept from before (onStop does not clear it) lets the controls update
        // before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react. A finished expansion is redone; a saved list is
        // reloaded with a one-day max age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio5558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The framework re-creates managed dialogs through onCreateDialog and onPrepareDialog, so
        // everything those methods read is saved here. A pending item is saved only when present,
        // and the dialog's scroll offset only while it is showing.
        if (pendingAudioItem != null) {
            savedInstanceState.putSerializable(
                    "GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on every pause, so the list position survives both rotation and leaving the
        // screen.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only manager-backed lists, and not while the manager is already saving. Then it
        // cancels the sync task, unbinds, unregisters the receivers and drops view references.
        // Playback started with startService keeps running after the unbind.
        if (playlistExpandable &&
                !Radio5558_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Forces fresh lookups after a restart, when the views may belong to a new hierarchy.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            // Stops the once-a-second progress polling while the screen is hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // timeCurrentView is still set here, so stopBlinking can make the time visible again
        // before the screen stops.
        stopBlinking();
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // Stops any metadata fetch so its callback does not post dialog work to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Maps the request code to a RingtoneManager type and goes on only if the first result is
        // granted; an empty grantResults from an interrupted request counts as refusal. Example:
        // code 2 granted with pendingRequestValue 5 calls setItemAsSound(5, TYPE_NOTIFICATION).
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those handed to super.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5558_activity_title);	}

    @Override public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string-array resource.
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // bgColor -1 means no background colour was picked. Otherwise it is stored and painted
        // behind the music controls.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // textColor is passed on as is; -1 again means take the colour from the theme.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Activity Results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CHANGE_SETTINGS returns from the system write-settings screen. The local
        // "pending" is true when nothing is pending, that is, when either field is -1. If write
        // access is now granted and a request waits, it moves on to the storage step; otherwise
        // the request is dropped. Example: ringtone for row 4 (code 1, value 4) gives
        // requestSoundPermissionThenSet(1, 4).
        switch (requestCode) {

            case REQUEST_CHANGE_SETTINGS:
                boolean pending = pendingRequestCode == -1 || pendingRequestValue == -1;
                if (canWriteSettings()) {
                    if (!pending) {
                        requestSoundPermissionThenSet(pendingRequestCode,
                                pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;

        }
        // Called for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Ads
    // ---

    @Override public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Reloads the ad into the same container the initial load used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Content
    // -------

    @Override public void onTrackClick(int index) {
        // A negative index means the adapter had no position; nothing plays.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio5558");
    }

    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // No playlist or an invalid position leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // A real item gives a header with its title and an info entry. Each entry's itemId carries
        // the row position for onContextItemSelected.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_COMMAND_SHOW_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as the flag; setItemAsSound applies the same
        // rule again.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(AUDIO_COMMAND_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist each time, replacing whatever it held, and
            // starts at the current index, or 0 with no playlist. The start goes through
            // startService so playback does not depend on the binding.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5558");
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
            // If the service plays this list, it moves the track itself. Otherwise only this
            // list's cursor moves and rows are redrawn, without starting playback.
            // isPlaylistPlaying being true guarantees audioService is non-null.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Toggles order. Any mode other than SEQUENTIAL, including null, becomes SEQUENTIAL.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    // Track Info
    // ----------

    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {

            // A spinner whose cancel stops the running fetch. removeDialog discards the managed
            // instance so the next showDialog builds a fresh one; with no task running, cancel
            // only closes it.
            case DIALOG_GET_AUDIO_ITEM_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(
                                    DialogInterface dialog) {

                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                                }
                            }
                        }
                );
                return progressDialog;

            case DIALOG_SHOW_AUDIO_ITEM_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated anew each time the dialog is built. Both OK and cancel clear
                // showingTrackInfo, so a later save does not bring the dialog back.
                trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_SHOW_AUDIO_ITEM_INFO:
                // Title shows a fallback string when empty. Artist, album, year, shoutcast and
                // description each show heading, divider and text only when the string is
                // non-empty, and are GONE otherwise so they leave no gap.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView childView;
                    View line;
                    View heading;

                    textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.
                                    track_has_no_title));
                        }
                    }

                    heading = trackInfoView.
                            findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    childView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoArtist);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.
                            findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    childView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoAlbum);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    childView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoYear);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    childView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoShoutcast);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.
                            findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    childView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoDescription);
                            childView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after layout, when the content height
                            // is known. The saved offset is only reapplied when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_AUDIO_ITEM_INFO:
                // Runs each time the progress dialog is shown, which is what starts the fetch. A
                // live stream whose uri is new gets a StreamInfoTask. A stream uri equal to
                // lastBadTrackInfoHtml, or null, shows basic info with an empty StreamInfo at
                // once.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            StreamInfoTask.ExpandListener streamCallback = new StreamInfoTask.ExpandListener() {
                                @Override public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override public void onError(String html, int errorCode) {
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingAudioItem = audioItem;
                    // The callback may run off the UI thread, so it clears task state at once and
                    // posts the dialog work to the handler. A null info gives empty artist, album
                    // and year; the shoutcast field is blanked for files.
                    MetadataListener callback = new MetadataListener() {
                        @Override public void onMetadata(final TrackMetadata info) {
                            // The file's tags fill artist, album and year; tags that could not be
                            // read leave them blank.
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_AUDIO_ITEM_INFO);
                                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the playlist folder when it is non-empty: folder
                    // "tracks" and uri "a.mp3" give "tracks/a.mp3". openFd throws IOException for
                    // a missing or compressed asset, and the item then shows basic info.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset files are read from their uri by a RemoteInfoTask, which reports
                    // through the same callback.
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no item (for example a dialog restored without one), the spinner is
                    // removed. The removal is posted because this runs inside the same dialog's
                    // onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    private void showTrackInfo(AudioItem audioItem, final StreamInfo stream) {
        // Clears task state right away; the rest runs on the UI thread through the handler.
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                    String shoutcastInfo = "";
                    // With no stream data, only the item title is shown. Otherwise the song title
                    // is appended after two line separators, e.g. "Jazz FM" and "Blue" give "Jazz
                    // FM", a blank line, "Blue". The shoutcast text is five lines: status,
                    // current/unique listeners, peak, max and bitrate.
                    if (stream == null || stream == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.
                                getProperty("line.separator");
                        String title = stream.getSongTitle();
                        trackInfoTitle = title.length() > 0 ?
                                item.title + nl + nl + title :
                                item.title;
                        shoutcastInfo = getString(stream.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        stream.currentListeners,
                                        stream.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        stream.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        stream.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        stream.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Stream info carries no tags, so the tag fields are cleared rather than left
                    // over from an earlier item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_AUDIO_ITEM_INFO);

                    // The analytics label records whether the uri differed from
                    // lastBadTrackInfoHtml.
                    String debug = isNewTrackInfoHtml(item.uri) ?
                            "Valid 7.html" :
                            "Invalid 7.html";
                    Analytics.trackEvent("Radio",
                            "Show Track Info", debug);
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String html) {
        // A null last-bad value makes every non-null uri count as new.
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    // Audio
    // -----

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one, whether or not sound is
        // playing. Receivers and UI refreshes use it as their gate.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path) {
        // Needs the cache service to map the name with getCachedPath, then checks the file system.
        // A null or empty path gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Brings a newly loaded playlist in line with the playlist held by the audio service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist does not match the current one, the new list must be the same
        // playlist, or the service is left untouched. The current track index is found from the
        // service's index, or by item, then by uri. The service's state is copied and the new list
        // handed over. Example: service index -1, now-playing uri found at 5 gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is kept only if its item is the one playing.
                    // Otherwise the new list is searched, first by item, then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies playback state so rows of the new list show the same playing or paused
                // marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view exists, and makes it visible so a stopped blink cannot
        // leave the time hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop dropped it, then zeroes it and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPhoneCapable() {

        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, returns false.
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 writing system settings needs a special grant checked by
        // Settings.System.canWrite; earlier versions give it at install.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, this playlist and the stored preference. The menu
        // passes null to skip the toast; the repeat indicator passes a message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(repeatModeKey, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on this playlist and on the service's playlist object, which may be the
        // same instance, then stores it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(playlistModeKey, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        // Order of sources: this playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {

                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String formatNowPlaying(AudioItem item) {

        // Builds "title (album, artist, year)" from the present parts; the local named shoutcast
        // holds item.year. Example: title "Song", no album, artist "A", year "1999" gives "Song
        // (A, 1999)". A shareable item appends a space and its uri; with no title the uri is used.
        // The result is wrapped in the listening_to string.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;

                String shoutcast = item.year;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasShoutcast =
                        shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }

                    title += ")";
                }

                trackText = title;
                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(
                R.string.listening_to, trackText);
    }

    private void playTrack(int position) {

        // The cursor moves before the checks, so this list's current index changes even if no
        // service is bound to start playback.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;

        if (item == null || audioService == null) {
            return;
        }

        // The service gets this playlist with autoplay off; the PLAY intent's TRACK_INDEX picks
        // the track.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
        startService(intent);

        // Nulling the title view makes refreshPlaybackUi fetch the now-playing text again.
        trackTitleView = null;
        // If not bound yet, it binds with the same intent. onServiceConnected then refreshes the
        // controls.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);

        } else {
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences, private to the app. Every screen that opens the same name sees the
        // same shuffle and repeat values.
        return getSharedPreferences(audioPreferencesName,
                Context.MODE_PRIVATE);
    }

    private void refreshPlaybackUi() {

        // Does nothing unless the service holds this playlist.
        if (audioService == null
                || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is only refilled when the view reference was dropped; otherwise broadcasts
            // keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 means none and shows "0:00".
            String timeText = position != -1 ?
                    TimeFormatter.format(position) : "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying() &&
                    timeCurrentView != null) {
                // Removes before posting so repeated refreshes never leave two one-second tickers
                // running.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.
                        postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even without a view, so it is saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarColor(int contrast) {
        // -1 takes the text colour from the toolbar theme if the attribute resolves; otherwise the
        // previous toolbarThemeColor stays. Any other value is used directly.
        if (contrast == -1) {
            int themeResId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                contrast = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeStyle(this, themeResId));
                toolbarThemeColor = contrast;
            }
        } else {
            toolbarThemeColor = contrast;
        }
        toolbarAccentColor = toolbarThemeColor;
        // The accent colour is derived from the theme colour through the same toolbar theme.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.
                    getAccentColor(ThemeUtils.getThemeStyle(this, themeResId),
                            toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour.
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        // The playlist is parked with the manager before SAVE is sent with the file name.
        // PLAYLIST_SAVED needs no handling here.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.SAVE",
                null, this, Radio5558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5558_playlist.json");
        Radio5558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist so rows redraw in
        // place.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio5558);
            recyclerView.setAdapter(adapter);
        } else {
            // Assign a new playlist to the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Returns to the row savePlaybackPosition stored, or row 0 if none.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle autoplay.
        if (playlist != null && audioService != null) {
            // Autoplay runs only when both playlist and service exist, with the same conditions as
            // onServiceConnected. The launch index wins over pending track 0, and with neither
            // requested the method returns without touching autoPlayPending.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void requestSoundPermissionThenSet(final int requestCode, int value) {
        // Stored first, so the dialog callbacks and onRequestPermissionsResult can read them
        // later.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        // Without storage permission it asks, after a rationale dialog if the system advises one;
        // the answer arrives in onRequestPermissionsResult. With permission it sets the sound at
        // once and clears the pending values.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnCancelListener
                        cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult can map the
                                // result back to a sound type.
                                ActivityCompat.requestPermissions(Radio5558.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int value) {
        // Kept pending until onActivityResult sees REQUEST_CHANGE_SETTINGS, or the user cancels.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnCancelListener
                cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's page on the system's write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by "which". The cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean nowPlaying) {

        // Pause shows only while playing this list; otherwise play shows. Exactly one of the two
        // is visible whenever both buttons exist.
        final boolean showPause = nowPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    private void setItemAsSound(int position, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream. A ringtone also needs telephony, while notification and alarm sounds are allowed
        // without it. Each failure shows a toast and stops.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)));
            Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getString(R.string.error_no_playlist));
            Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
        if (item == null) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getString(R.string.error_could_not_get_selected_item));
            Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getString(
                    R.string.unable_to_set_live_stream,
                    soundTypeName(ringtoneType)));
            Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(getString(
                        R.string.unable_to_set_ringtone_on_wifi));
                Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();

                return;
            }
        }

        // SetRingtoneService gets the item, the playlist folder and the sound type; its result
        // comes back as a SetRingtoneReceiver broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);


        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    }

    private String soundTypeName(int soundType) {
        final int resId;
        // Callers pass only the three RingtoneManager types listed; any other value throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        final String soundTypeName = getString(resId);
        return soundTypeName;
    }

    private void hideRefreshProgress() {
        // Collapsing the refresh action view hides the progress and clears any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateRefreshAction() {
        // Expanding the action view shows progress. Before the menu exists, progressWhenReady
        // makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Action Bar
    // ----------
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When visible, the share action always sits on the toolbar with its own icon; otherwise
        // it is removed.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed lists, and deferred progress is
        // replayed once it exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and appends a shareable uri. Without a service track it formats this list's
                // current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = formatNowPlaying(item2);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appIconResId));
                }
                // Launch the share intent.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when it is playing this list.
                if (isPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(
                            this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                // handled is false for the shuffle items, so super also receives them after the
                // mode is set.
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise super
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Saves the scroll row before re-expanding from resources, so refreshPlaylistView
                // returns to it.
                savePlaybackPosition();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh", "Radio5558");
                Analytics.trackEvent("Radio",
                        "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override public boolean onContextItemSelected(android.view.MenuItem item) {
        AudioItem audioItem;
        Intent intent = null;
        boolean handled = true;
        // The itemId is the playlist position set in onCreateTrackContextMenu; -1 means the item
        // did not come from that menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound entries need write-settings access first, then storage permission, and
                    // each step may go through a dialog before setItemAsSound runs.
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case AUDIO_COMMAND_SHARE_ITEM:
                if (shareEnabled) {
                    if (playlist == null) {
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append(getString(R.string.error_no_playlist));
                        Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
                        break;
                    }
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String shareText = formatNowPlaying(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appIconResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append(getString(R.string.error_could_not_get_selected_item));
                        Toast.makeText(this, errorMessage.toString(), Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;


            case AUDIO_COMMAND_DOWNLOAD_FILE:
                if (playlist != null) {

                    audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams qualify. A bound cache
                    // service queues directly; otherwise the DOWNLOAD intent asks for no autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case AUDIO_COMMAND_DOWNLOAD_AND_PLAY_FILE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The cache service gets a PendingIntent that starts AudioService's PLAY
                        // action for this row and playlist id, plus a second PendingIntent that
                        // reloads the playlist file. Each uses a fresh IdGenerator code, because
                        // PendingIntents that differ only in extras would otherwise replace each
                        // other.
                        final int requestCode = IdGenerator.next();

                        Playlist autoPlaylist =
                                Radio5558.this.playlist;

                        String audioItemTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY",
                                null, Radio5558.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5558_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", audioItemTitle);
                        }
                        Intent loadIntent =
                                Radio5558_PlaylistManager.createLoadIntent(
                                        Radio5558.this, "Radio5558_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio5558.this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.
                                getService(Radio5558.this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio5558");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AUDIO_COMMAND_DOWNLOAD_AND_PLAY_FILE_AS_MEDIA:
            case AUDIO_COMMAND_PLAY_AS_MEDIA:
                // Both media commands start the row directly.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5558");
                break;
            case AUDIO_COMMAND_CANCEL:
                // Cancelling needs a bound cache service; no intent fallback is built here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case AUDIO_COMMAND_DELETE_CACHED_FILE:
                if (playlist != null) {

                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                    }
                }
                break;
            case AUDIO_COMMAND_PAUSE_FILE:
                // Pause and stop act only on the row that is current in the service's copy of this
                // list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case AUDIO_COMMAND_STOP_FILE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case AUDIO_COMMAND_RESET_FILE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track of this list gets a player reset and zeroed cached
                    // progress. Any other row only has its progress zeroed, which needs the cache
                    // service. Rows redraw only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case AUDIO_COMMAND_SHOW_FILE_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Both branches set the pending item and show the spinner; onPrepareDialog
                        // chooses stream or file lookup.
                        if (audioItem.type.isLiveStream()) {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                        } else {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GET_AUDIO_ITEM_INFO);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;

        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Timer Task and Broadcast Receivers
    // ----------------------------------

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls once a second while the service plays, reposting itself on the seek bar if
            // present, else on the time view. A position of -1 shows "0:00".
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }

                }
            }

        }
    };

    /**
     * Reconciles cache records with files on disk and with the service's state, off the UI thread.
     * The activity field must be set before execute, since doInBackground dereferences it at once.
     */
    final class PlaybackCacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio5558 activity;

        @Override
        protected Object doInBackground(final Object... params) {

            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Downloaded flags survive only when isWifi is true and the cached file exists;
                // isDownloadAllowed decides whether QUEUED items are queued again.
                boolean allowDownload = NetworkState.isWifi(),
                        autoQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {

                    boolean playlistPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String oldTrackUri = audioItem.uri;
                            boolean isCurrentItem =
                                    audioItem.matches(currentItem);
                            // Example: an item marked downloaded while isWifi is false loses the
                            // flag and marks the list dirty.
                            if (activity.audioCacheService.isTracked(oldTrackUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(oldTrackUri);
                                if (cacheItem.downloaded) {
                                    if (!(allowDownload &&
                                            activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(oldTrackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (allowDownload &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(oldTrackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(oldTrackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                // Items still PLAYING or STREAMING that are not the service's
                                // current item are marked STOPPED.
                                if (autoQueue &&
                                        cacheState ==
                                                CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState ==
                                        CacheItem.CacheState.PLAYING ||
                                        cacheState ==
                                                CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.
                                            setStatus(oldTrackUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused.
                            if (playlistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(oldTrackUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(oldTrackUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(oldTrackUri,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled.
                    final int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String oldTrackUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(oldTrackUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(oldTrackUri);
                                if (cacheItem.downloaded) {
                                    if (allowDownload &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(oldTrackUri, false);
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownload &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(oldTrackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(oldTrackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(final Object result) {

            Boolean boolResult = (Boolean) result;
            // Rows are redrawn on the UI thread only if something changed and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (boolResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

                // The service sends the state as an enum name string, so valueOf turns it back
                // into a PlaybackState.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and zeroed progress. Playing
                    // refreshes, which restarts the one-second ticker. Paused starts blinking.
                    // Stopped resets progress and clears the title unless it already shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws rows so their state markers follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingText =
                        intent.getStringExtra(
                                "com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text while the service is stopped
                // clears the title, unless it already shows no_track.
                if (newNowPlayingText == null ||
                        newNowPlayingText.length() == 0) {
                    newNowPlayingText =
                            getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newNowPlayingText = "";
                }
                setTrackTitle(newNowPlayingText);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line.
                String messageParam = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (messageParam != null) {
                    setTrackTitle(messageParam);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one. The shuffle order likewise comes from the old list, so a
                // reload keeps it; repeat resets to OFF.
                boolean playlistIsPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode newPlaylistMode = getPlayOrder();

                Playlist clientPlaylist = Radio5558_PlaylistManager.getCurrentPlaylist();
                if (clientPlaylist != null) {
                    playlist = clientPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    // Syncs with the service, rebinds the adapter and saves, then hands the new
                    // list to the service if it was on the old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources.
                Radio5558.this.startPlaylistExpand();
            } else if ("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode newPlaylistMode = getPlayOrder();

                Playlist clientPlaylist = Radio5558_PlaylistManager.getCurrentPlaylist();
                if (clientPlaylist != null) {
                    playlist = clientPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    // Same steps as a load, without saving, since the EXPAND request already asked
                    // the manager to save. The spinner is hidden even when no playlist came back.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Only expansion errors change the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Handle loading or saving errors the same way.
                            break;
                        case ERROR_EXPANDING:
                            // Handle expanding errors in a special way.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }
}
