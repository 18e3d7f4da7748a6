/*
 * Drives the screen for a single radio playlist: it lists the tracks in a RecyclerView, turns
 * control taps into start-service intents for AudioService, and mirrors that service's state back
 * into the title, elapsed-time and play/pause views. onStart binds AudioService and registers
 * three local receivers, and onStop unbinds and unregisters them. The playlist field is the shared
 * state. It is replaced whenever the manager reports a load or an expansion, and it is pushed into
 * the service through syncServicePlaylist. The screen also runs the track-info dialogs, the
 * context-menu actions and the ringtone, notification and alarm flow with its permission round
 * trips. Transient dialog state is carried across recreation in the saved-instance bundle.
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

/**
 * Activity for one radio playlist. It binds AudioService for playback and listens for local
 * broadcasts from the audio service, SetRingtoneService and Radio8006_PlaylistManager. The
 * playlist is either built straight from resource arrays or loaded and expanded by the manager
 * service, depending on Playlist.isExpandable.
 */
public class Radio8006 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * One helper shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Player type code written to AudioService.playerType and sent as the PLAYER_TYPE extra in the
     * start, play and download-autoplay intents.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Name of the shared-preferences file read through getPrefs, which holds the shuffle and
     * repeat modes. The list index and player state go to getPreferences instead, which is a
     * different file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.AudioActivity";    

    /**
     * Used as the builder name both for the fixed playlist and for the seed playlist handed to the
     * manager before an expansion.
     */
    private static final String PLAYLIST_RESOURCE_PREFIX = "Radio8006/radio_playlist_163255_130378_8006";
    /**
     * File the playlist manager loads from, saves to and saves into after expanding; the same name
     * goes into every manager intent from this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio8006_playlist.json";

    /**
     * Selected on the cache service as soon as it connects, before the merge file below is loaded
     * into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MERGE_FILENAME = "Radio8006_cache.dat";

    /**
     * One day in seconds. Callers multiply by 1000L, so the load max age becomes 86,400 × 1000 =
     * 86,400,000 ms.
     */
    private static final int PLAYLIST_SAVE_TIME_SECS = 86400;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int RINGTONE_REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Values 1 to 3 serve twice: as the type selector in startRingtoneOrSound and as the
     * storage-permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_READ = 1;
    private static final int NOTIFICATION_REQUEST_READ = 2;
    private static final int ALARM_REQUEST_READ = 3;

    /**
     * Dialog ids for showDialog: 2 is the finished info dialog and 3 is the progress dialog shown
     * while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Category and label passed to Analytics.trackEvent; the category is also returned by
     * getActivityTypeForAnalytics.
     */
    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_LABEL = "Radio8006";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the ASKING key stores
     * pendingItem as a Serializable.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_ASKING_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Stores progressRefresh, which holds a refresh-progress request that arrived before the
     * options menu existed.
     */
    private static final String KEY_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ENABLED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Shuffle and repeat modes are stored by enum name in the PREFS_NAME file; the last three keys
     * live in the per-activity preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Uri of the last live stream whose stream-info lookup returned null or the empty StreamInfo.
     * isNewBad7Html compares against it, so that uri is not fetched again. It is volatile because
     * a task callback writes it and the UI code reads it.
     */
    volatile String lastBad7Html;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Vertical scroll of the info dialog's scrollview. It is saved only while the dialog shows and
     * is reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it. It
     * is saved so the dialog's fields are restored on recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Lookup task in flight for the info dialog. The progress dialog's cancel and onDestroy cancel
     * it, and completion paths set it back to null.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate means a lookup was
     * pending, which sets startProgress.
     */
    AudioItem pendingItem;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheCheckTask;

    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    /**
     * -1 means not yet resolved. onCreate resolves it once through AppNameResolver, and the share
     * fallbacks pass it to getAppName.
     */
    int accentColor = -1;

    /**
     * A pending ringtone, notification or alarm request: the type code and the track position. -1
     * in both means nothing is pending. They survive the permission dialogs and the write-settings
     * activity.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;

    /**
     * Initial values only. applyToolbarColors overwrites them with the theme text and accent
     * colors.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;

    /**
     * serviceBound is set by the connection callback. serviceStarted marks a bind already
     * requested, so onStart does not issue a second bindService before the connection arrives.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags gate the context-menu entries and their handlers; with the values set here only
     * the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blinker tick applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistView runs first with both a service and a
     * playlist consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable decides whether the manager loads and expands the playlist.
     * needRefreshAction keeps the refresh menu item. progressRefresh holds a pending progress
     * display. All three are saved in the bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressRefresh;
    private boolean retainingInstance;

    /**
     * Toggles the elapsed-time view on each tick while playback is paused; starting and stopping
     * the timer is left to the state handlers.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() 
    {
        public void run() 
        {
            if (timeCurrentView != null)
            {
                // Flips each tick: with blinkVisible false the first tick hides the view and sets
                // it true, so the second tick shows it again.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName compName, IBinder binder) 
        {
            // Unwraps the service from the shared binder type; the null checks that follow cover a
            // reference that yields no service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls as soon as the service is known, before any playlist
            // hand-off.
            updatePlaybackUi();

            // Reconnecting while this playlist is paused restarts the blinking that onStop
            // stopped.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if ((playlist == null) || (audioService == null))
                return;

            Playlist audioPlaylist = audioService.getPlaylist();

            // A service with no playlist or an empty one is given this screen's playlist with
            // autoplay off; nothing starts playing here.
            if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);
            }
            else
            {
                // When the service already holds an equivalent playlist, the screen adopts the
                // service's instance, so the current index and player state are shared and the
                // adapter shows the live object.
                if (playlist.isSameAs(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
            }

            // Plays the track requested by the launching intent only when the service is stopped,
            // or paused on a different playlist, so running playback is never interrupted. For
            // example, with AutoPlayTrack 3 while another playlist plays, nothing starts, and the
            // request is still cleared.
            if (autoPlayTrack >= 0)
            {
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist()))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName compName) 
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Connection for the cache service: on connect it selects the main cache file and then merges
     * this screen's cache file into it. The order matters because the merge targets the selected
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName compName, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_MERGE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName compName)
        {
            cacheBound = false;
            // Drops the task reference that belonged to the lost connection.
            cacheCheckTask = null;
        }
    };

    /**
     * Redraws the seek bar and elapsed time from the service position, then reposts itself every
     * 1000 ms while the service reports playing. The chain ends on the first tick after playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() 
    {
        public void run() 
        {
            if (audioService == null)
                return;

            if (progressBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 means no position is known. The time then shows "0:00", while
                // the seek bar still receives -1.
                if (pos != -1)
                {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // With no seek bar, setCurrentTimeText has already looked timeCurrentView up from
                // the layout, so the repost below goes through that view.
                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    protected String getActivityTypeForAnalytics() 
    {
        return EVENT_CATEGORY;
    }

    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Radio8006_activity_title);
    }

    protected boolean isToolbarEnabled() 
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared helper for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the category and appends a suffix: "Radio" gives "radio_event".
     */
    private static String getAnalyticsEvent() 
    {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Builds the controls and the list, restores transient state, then chooses how the playlist is
     * obtained. If the manager is already busy, the screen waits for its broadcast. If the
     * playlist is expandable, a load starts. Otherwise the playlist is built from resources at
     * once.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio8006_activity_title);

        // Inflates the radio control bar into the stub. NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View rootView = stub.inflate();
            if (rootView == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already cached, and each one routes clicks to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (accentColor == -1)
            accentColor = AppNameResolver.resolveId(this);

        // Set when a track-info lookup was pending at recreation; it forces the playlist load
        // below to use a max age of 0.
        boolean startProgress = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            pendingItem = (AudioItem)savedInstanceState.getSerializable(KEY_ASKING_FOR_TRACK_INFO);
            if (pendingItem != null)
                startProgress = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_POS, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the last status or now-playing text back on the title view before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRefresh = savedInstanceState.getBoolean(KEY_PROGRESS_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ENABLED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Extras are read only on a first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, no second load is started; its
        // broadcast will deliver the playlist. Only a running expansion shows the refresh
        // progress.
        if (Radio8006_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Recomputed only on a first creation; after recreation the restored bundle values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio8006_track_types, R.array.Radio8006_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio8006_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio8006_track_types, R.array.Radio8006_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age for the saved playlist: 0 ms when the info dialog is showing or a lookup
                // was pending, otherwise 86,400 × 1000 = 86,400,000 ms.
                long secs = (showingTrackInfo || startProgress) ? 0 : PLAYLIST_SAVE_TIME_SECS * 1000L;
                startLoadPlaylist(secs);
            }
            else
            {
                // A fixed playlist is built directly from the four parallel resource arrays, in
                // the screen's shuffle mode with repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_RESOURCE_PREFIX;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio8006_track_files,
                                        R.array.Radio8006_track_titles,
                                        R.array.Radio8006_track_descriptions,
                                        R.array.Radio8006_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getDefaultPlaylistMode sees no playlist yet here, so it falls back to the
                // service's mode and then to SEQUENTIAL.
                tracksBuilder.shuffleMode = getDefaultPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which isSameAs comparisons and the
                // download-autoplay intent rely on.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, banner);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, banner);
    }

    /**
     * Chooses the control colors. -1 takes the toolbar theme's text color, and any other value is
     * used as given. The secondary color is the theme accent, derived from the primary and falling
     * back to it. When textColor is -1 and no theme is set, colorPrimary keeps its previous value.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                colorPrimary = textColor;
            }
        }
        else
        {
            colorPrimary = textColor;
        }

        colorSecondary = colorPrimary;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            colorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), colorPrimary);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their drawn pixels take the
        // primary color; the two text views take it as text color.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(colorPrimary);

        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(colorPrimary);

        ImageView image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch of -1 means none was found and the control bar background is left alone. The text
     * colors are reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null)
                music_controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Pins share as an always-shown action or removes it. The refresh item is kept only for
     * expandable playlists and is remembered in refreshMenuItem so progress can be shown on it.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that the refresh
            // item exists; showRefreshProgress then clears progressRefresh.
            if (progressRefresh)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on with true, so the base class can add its own items to the same
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Resolves the shuffle mode in this order: the screen's playlist, then the service, then
     * SEQUENTIAL. The local starts null, so the fallback chain always runs.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist. It scrolls to the saved
     * list index, which defaults to 0. It then applies any pending autoplay under the same rule as
     * onServiceConnected, but only when a service and a playlist are present.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio8006);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Index saved by savePlaybackState in the per-activity preferences; a missing value
            // scrolls to the top.
            int pos = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if ((playlist == null) || (audioService == null))
            return;

        boolean samePlaylist;

        if (autoPlayTrack >= 0)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSameAs(audioPlaylist);
            // Plays only if the service is stopped, or paused on another playlist. A service
            // paused on this same playlist stays paused and keeps its own position.
            boolean canPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (! samePlaylist));
            if (canPlay)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else
        if (autoPlayPending)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSameAs(audioPlaylist);
            boolean canPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (! samePlaylist));
            if (canPlay)
                playTrack(0);
        }
        else
        {
            return;
        }

        // Reached only after one of the two autoplay branches, so the request is consumed whether
        // or not playback started.
        autoPlayPending = false;
    }

    /**
     * Named file shared by every instance, unlike getPreferences, which is keyed to this activity
     * class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The save intent carries only the file name. The playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.action.SAVE", null, this, Radio8006_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio8006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the given max age in milliseconds.
     */
    private void startLoadPlaylist(long milliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.action.LOAD", null, this, Radio8006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, id and modes, then
     * sends the four resource-array ids for it to expand. The manager is asked to save the result.
     * The application context keeps the intent independent of this activity instance.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio8006_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_RESOURCE_PREFIX;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio8006_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio8006_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio8006_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio8006_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio8006_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress appears on the refresh item now, or once the menu is created, and is hidden
        // again by the EXPANDED or ERROR_EXPANDING broadcast.
        showRefreshProgress();
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            // Builds the share text. With a service track it uses the now-playing text (skipping
            // the no_track placeholder) plus the item uri when the item is shareable. Otherwise it
            // uses the playlist's current item through buildNowPlayingText. As a last resort it
            // uses the app name.
            case R.id.share :
            {
                String message = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        // The placeholder shown when nothing plays is not shared as a title.
                        if (! title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isShareable())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item1);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent as a start-service intent carrying the service's stop action, the same
            // as the stop button.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                // Two events are recorded, one carrying the screen label and one with no label.
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", EVENT_LABEL);
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", null);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls so the service's current row sits at the top of the list. Without a live
                // track in this playlist, a toast is shown instead.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
     * object. It then stores the enum name, e.g. "SHUFFLE", in the shared prefs file and shows the
     * message if one was given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the mode through its setter, while the screen's playlist field is assigned
     * directly; the mode is persisted by name like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one; null or empty
     * messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request, then takes one of three paths. With storage permission it acts
     * at once and clears the request. If a rationale is due it asks in a dialog first. Otherwise
     * it requests the permission with the type as request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void startRingtoneOrSound(int type, int position)
    {
        permissionRequestType = type;
        permissionRequestTrack = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
                case RINGTONE_REQUEST_READ :
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_READ :
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_READ :
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only after a direct success, so a request still waiting on a permission
            // keeps its track position.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
            return;
        }

        // If allowed to say why we need the permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            };

            DialogInterface.OnClickListener senderListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE :
                            // The request code is the pending type (1 to 3), which
                            // onRequestPermissionsResult maps to a RingtoneManager type.
                            ActivityCompat.requestPermissions(Radio8006.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                    }
                }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), senderListener, cancelListener);

            return;
        }

        // Just show the system dialog
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * outside-touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener senderListener,
                                            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, senderListener)
               .setNegativeButton(android.R.string.cancel, senderListener)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Explains why system-settings access is needed. OK opens the system write-settings page for
     * this package with request code 50. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        permissionRequestType = type;
        permissionRequestTrack = position;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };

        DialogInterface.OnClickListener senderListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                            startActivityForResult(intent, RINGTONE_REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), senderListener, cancelListener);
    }

    /**
     * On return from the write-settings page, permission is checked again. If it is granted and a
     * request is still pending, the flow continues with the storage-permission step; otherwise the
     * request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    if ((permissionRequestType != -1) && (permissionRequestTrack != -1))
                        startRingtoneOrSound(permissionRequestType, permissionRequestTrack);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending type. An empty grantResults array, as after an interrupted
     * request, counts as a denial. The pending request is cleared on every path, including codes
     * passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_READ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_READ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_READ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;            
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in the per-activity preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs only for expandable playlists. EXPANDED status re-runs the expansion; SAVED status
     * reloads the file with a one-day max age; any other status leaves the playlist as it is.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio8006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startLoadPlaylist(PLAYLIST_SAVE_TIME_SECS * 1000L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() 
    {
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so refreshPlaylistView can return to it.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks the instance as being retained across a configuration change; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() 
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the transient dialog, status and refresh state. The scroll position is written only
     * while the info dialog is visible, so otherwise onCreate restores the default 0.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putSerializable(KEY_ASKING_FOR_TRACK_INFO, pendingItem);

        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PROGRESS_VISIBLE, progressRefresh);
        savedInstanceState.putBoolean(KEY_REFRESH_ENABLED, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Rereads the player type, binds AudioService unless it is bound or a bind is already in
     * flight, and registers each receiver once; onStop sets them back to null. The controls are
     * then redrawn from whatever service reference is still held.
     */
    protected void onStart() 
    { 
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) && (! serviceStarted))
        {
            serviceStarted = true;
            // The START action and player type travel on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist is the same as
     * this screen's under isSameAs.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows the spinner on the refresh item when the menu exists. Otherwise it sets
     * progressRefresh so onCreateOptionsMenu can show it later; the flag is also saved across
     * recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefresh = false;
        }
        else
        {
            progressRefresh = true;
        }
    }

    /**
     * Collapses the refresh item if present and always drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRefresh = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is written only when
     * trackTitleView is null, which happens after onStop or playTrack. The time is set from the
     * position, the one-second updater chain is restarted while playing, and the buttons follow
     * isPlaying.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    // Removing before posting keeps a single updater chain; two chains would each
                    // repost themselves every second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Order matters here. The playlist is saved unless the manager is saving or expanding, the cache sync task
     * is cancelled, then the service is unbound and the receivers removed. View references are
     * dropped so they are looked up again after the next start.
     */
    protected void onStop() 
    {
        super.onStop();

        if (playlistExpandable && (! Radio8006_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) 
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }

        if (audioReceiver != null)
        {    
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {    
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {    
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // A null trackTitleView also makes updatePlaybackUi rewrite the now-playing title on the
        // next start.
        trackTitleView = null;
        progressBar = null;
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        hideRefreshProgress();
    }

    /**
     * Cancels any track-info lookup and drops the item and service references before the
     * superclass tears down.
     */
    protected void onDestroy() 
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    protected void onUserLeaveHint()
    {
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Shows pause only when the service plays this playlist; in every other case play is shown.
     * For example, isPlaying true while another playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the elapsed-time view up lazily, then caches it.
     */
    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Dispatches the control bar taps. Play, pause and stop go to the service as start-service
     * intents. Previous and next move the service when it plays this playlist, and otherwise only
     * move the local selection. The shuffle and repeat indicators cycle their modes.
     */
    public void onClick(View view) 
    {
        if (view != null) 
        {
            switch (view.getId()) 
            {
                case R.id.play :
                    if (audioService != null)
                    {
                        // Hands this playlist to the service before the play intent, so the index
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Sends the playlist's current index, or 0 with no playlist.
                        int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
                    }
                    break;
                case R.id.pause :
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop :
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service is not on this playlist, only the local current index moves and
                // the list redraws; nothing starts playing.
                case R.id.prev :
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next :
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between the two modes based on the current mode and confirms it with a
                // toast.
                case R.id.indicator_shuffle :
                {
                    Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat :
                {
                    Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
                    {
                        case OFF :
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK :
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS :
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }        
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
    }

    /**
     * Marks the position current on the playlist. Only when the adapter has an item there and a
     * service reference exists does it hand the playlist to the service and send the play intent.
     * Otherwise only the index changes.
     */
    private void playTrack(int position)
    {
        int index = position;
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;

            if (! serviceBound)
            {
                serviceStarted = true;
                // After a disconnect the play intent doubles as the bind intent, so the UI refresh
                // happens in onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to a display name for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;

        switch (type) 
        {
            case RingtoneManager.TYPE_RINGTONE : 
                resId = R.string.ringtone; 
                break;
            case RingtoneManager.TYPE_NOTIFICATION : 
                resId = R.string.notification_sound; 
                break;
            case RingtoneManager.TYPE_ALARM : 
                resId = R.string.alarm_sound; 
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone. Any failure shows a toast. On success it hands the item,
     * the playlist folder and the type to SetRingtoneService, whose result comes back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony only the ringtone type is refused; notification and alarm
                // sounds still go ahead.
                if (! hasTelephony())
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, (R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; when no TelephonyManager is
     * available, it assumes telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int telephonyType = tm.getPhoneType();
            return (telephonyType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track position, which
     * onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (! playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track-info dialog for this position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The group id selects the action and the item id is the track position. An item id of -1 and
     * any unknown group go to the superclass. Every known group consumes the event, even when its
     * preconditions fail.
     */
    public boolean onContextItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) 
        {
            // Write-settings permission is checked first; the storage-permission step follows in
            // startRingtoneOrSound.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        startRingtoneOrSound(RINGTONE_REQUEST_READ, itemId);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST_READ, itemId);
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        startRingtoneOrSound(NOTIFICATION_REQUEST_READ, itemId);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_READ, itemId);
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        startRingtoneOrSound(ALARM_REQUEST_READ, itemId);
                    else
                        requestWriteSettingsPermission(ALARM_REQUEST_READ, itemId);
                }
                return true;
            case 4:
                // Shares the chosen track's text built by buildNowPlayingText, falling back to the
                // app name; a missing item or playlist shows an error toast instead.
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String message = buildNowPlayingText(selected);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6 :
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        selected.type.isLiveStream();
                        // Storing the item before showDialog matters: onPrepareDialog for the
                        // progress dialog reads pendingItem to start the lookup.
                        pendingItem = selected;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            // Download then auto-play, for downloadable non-stream items only. The load and play
            // PendingIntents each get a fresh IdGenerator number as request code, so they do
            // not replace each other or an earlier pair.
            case 11 :
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && (! selected.type.isLiveStream()))
                    {
                        int notificationId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        // The play intent names this playlist by id and manager prefix, and
                        // carries a PendingIntent that reloads the playlist file. The download
                        // completion can therefore restore the list before it plays the track.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio8006_PlaylistManager.getPrefix());
                        if ((title != null) && (! title.isEmpty()))
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);

                        Intent loadIntent = Radio8006_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                        if (playIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay on.
                        if (cacheService != null)
                        {
                            cacheService.download(selected.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);

                        return true;
                    }
                }
                return true;
            case 12 :
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    // Queues a download without autoplay, under the same downloadable, non-live
                    // check as group 11.
                    if ((selected != null) && selected.isDownloadable() && (! selected.type.isLiveStream()))
                    {
                        if (cacheService != null)
                            cacheService.queueDownload(selected.uri);
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13 :
                // Cancelling needs a bound cache service; there is no intent fallback.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            case 14 :
            case 15 :
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
                return true;
            case 16 :
                // Pause is sent only when the chosen row is the service's current track in this
                // playlist.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17 :
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // For the live track, the player is reset and the cached progress zeroed; for any
            // other track only the cached progress is zeroed. The list redraws when either
            // happened.
            case 18 :
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19 :
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                if ((playlist != null))
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;
            default :
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the share text. Given a title, it adds available details in the order album, artist,
     * year: "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album "B" alone gives
     * "Song (B)". It appends the uri for shareable items. Without a title the uri stands alone.
     * The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item1)
    {
        String message = "";
        if (item1 != null)
        {
            String trackName = item1.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String album = item1.album;
                String artist = item1.artist;
                String year = item1.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear)
                {
                    String details = trackName + " (";

                    if (haveAlbum)
                    {
                        details += album;
                        if (haveArtist)
                            details += ", " + artist;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else
                    if (haveArtist)
                    {
                        details += artist;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else
                    if (haveYear)
                        details += year;

                    details += ")";

                    trackName = details;
                }
                message = trackName;

                if (item1.isShareable())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += item1.uri;
                }
            }
            else
            if (item1.uri != null)
            {
                if (item1.uri.length() > 0)
                    message = item1.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Runs before each showing. For the info dialog it fills the title and hides the heading,
     * separator and text of every empty field. For the progress dialog it starts the lookup for
     * pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        switch (id) 
        {
            case DIALOG_TRACK_INFO:
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView textView;
                    View layoutLabel;
                    View layoutSep;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String trackName = null;
                        // An empty or missing title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            trackName = trackInfoTitle;
                        else
                            trackName = getString(R.string.track_has_no_title);
                        textView.setText(trackName);
                    }

                    layoutLabel = trackInfoView.findViewById(R.id.artist_heading);
                    layoutSep = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.VISIBLE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.GONE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutLabel = trackInfoView.findViewById(R.id.album_heading);
                    layoutSep = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.VISIBLE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.GONE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutLabel = trackInfoView.findViewById(R.id.year_heading);
                    layoutSep = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.VISIBLE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.GONE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layoutLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    layoutSep = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.VISIBLE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.VISIBLE);
                        if (textView!= null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layoutLabel != null)
                            layoutLabel.setVisibility(View.GONE);
                        if (layoutSep != null)
                            layoutSep.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View layoutDescription = trackInfoView.findViewById(R.id.description_heading);
                    View layoutLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (layoutDescription != null)
                            layoutDescription.setVisibility(View.VISIBLE);
                        if (layoutLine!= null)
                            layoutLine.setVisibility(View.VISIBLE);
                        if (textDescription != null)
                        {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);

                            // The restore is posted, so scrollTo runs after the dialog's current
                            // layout pass, once the description text is in place.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (layoutDescription != null)
                            layoutDescription.setVisibility(View.GONE);
                        if (layoutLine != null)
                            layoutLine.setVisibility(View.GONE);
                        if (textDescription != null)
                            textDescription.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams fetch stream info unless this uri was the last to fail, in which case
            // the empty info is shown at once. Other items read tags, from assets or remotely.
            // Each path ends in the info dialog.
            case DIALOG_GET_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        if (isNewBad7Html(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.ExpandListener streamListener = new StreamInfoTask.ExpandListener()
                            {
                                public void onStreamInfo(StreamInfo streamInfo)
                                {
                                    // A null or empty result marks this uri, so the next request
                                    // for it skips the network fetch.
                                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty()))
                                        lastBad7Html = item.uri;
                                    showTrackInfo(item, streamInfo);
                                }

                                public void onError(String html, int errorCode)
                                {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            pendingTask = task;
                            String uri = (item != null) ? item.uri : null;
                            task.execute(new String[] { uri });
                        }
                        else
                        {
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(item, streamInfo);
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataListener infoListener = new MetadataListener()
                        {
                            public void onMetadata(TrackMetadata metadata)
                            {
                                pendingTask = null;
                                pendingItem = null;

                                // Null metadata: the tags could not be read, so the fields are blank.
                                String title = (metadata != null) ? metadata.title : null;
                                // Prefers the tag title and falls back to the playlist title when
                                // the tag is missing or empty.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                // The progress dialog is removed, not just dismissed, so the next
                                // lookup creates a fresh one.
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            pendingTask = task;
                            try
                            {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "f" and uri "a.mp3" open "f/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && (! "".equals(playlist.folder)))
                                    uri = playlist.folder + "/" + uri;
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                            }
                            catch (IOException x)
                            {
                                x.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run() 
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            pendingTask = task;
                            String uri = (item != null) ? item.uri : null;
                            task.execute(new String[] { uri });
                        }
                    }
                }
                else
                {
                    // Prepared with no pending item, the progress dialog is removed on the next
                    // loop pass, after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run() 
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * A null uri counts as not new, so such a live stream skips the fetch and shows empty info.
     */
    private boolean isNewBad7Html(String uri)
    {
        return (uri != null) && (! uri.equals(lastBad7Html));
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path that the service maps it to.
     */
    private static boolean hasCachedFile(Radio8006 activity, String path)
    {
        return (activity.cacheService != null) && (path != null) && (path.length() > 0)
                && new File(activity.cacheService.getCachedPath(path)).exists();
    }

    /**
     * Builds each dialog once until removeDialog. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and its OK and cancel both clear showingTrackInfo.
     */
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        switch (id) 
        {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               public void onCancel(DialogInterface dialog) 
                               {
                                   showingTrackInfo = false;
                               }
                           });

                    dialog = builder.create();
                    break;
                }
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup and removes the dialog; with
                    // no task running, the cancel only closes it.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    dialog = progressDialog;
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the pending lookup, then fills the info fields on the handler's thread, because it
     * can be called from a task callback. The stream title goes two line separators below the item
     * title. The listener, peak, max and bitrate lines form the stream block. Artist, album and
     * year are cleared.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run() 
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        String sep = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String status = getString((streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        trackInfoShoutcast = status + sep + listeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label is computed after the listener may have set lastBad7Html, so a
                    // failed lookup for this uri is logged as invalid.
                    Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Reconciles a newly loaded playlist with the service before handing it over. A service
     * playing some other list is left alone. Otherwise the new list's current index is repaired
     * from the service's current item, its player state is copied from the service, and the
     * service receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            Playlist.prepare();
            if (! audioPlaylist.matches(playlist))
            {
                // A service list that matches neither the screen's playlist nor the new one
                // belongs to another screen, so the method returns without touching the service.
                if (! audioPlaylist.isSameAs(newPlaylist))
                    return;

                int index = audioPlaylist.getCurrentIndex();
                // The service's index is trusted only when it points at the item actually playing.
                // Otherwise the item is looked up in the new list, first by equality and then by
                // uri; for example, a track found at 2 makes index 2 current.
                if ((index == -1) || (! AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE;
    }

    /**
     * Applies service broadcasts only while the service plays this playlist. The STATE extra must
     * name a PlaybackState constant, because Enum.valueOf throws on null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) 
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // A new track is starting: the title is shown, the pause button appears,
                    // blinking stops, and the progress and time are reset.
                    case Preparing :
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped :
                    {
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears a leftover track title on stop. If the status already reads
                        // no_track it is kept.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    case Playing :
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time visible but blinking; the next state change stops
                    // the blinker.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Every state change rebinds the rows so the per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } 
            else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } 
            else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                if ((title != null) && (title.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                            title = "";
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } 
            else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action))
            {
            } 
            else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
            } 
            else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Runs in the background. It walks the playlist, reconciles each tracked cache entry with the
     * files on disk and with the service's state, and returns whether anything changed. The
     * activity field must be set before execute, because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio8006 activity;

        protected final Object doInBackground(Object[] params)
        {
            if ((activity.playlist == null) || (activity.cacheService == null))
            {
                return new Boolean(false);
            }

            boolean changed = false;
            boolean sameList = false;
            boolean onWifi = NetworkState.isWifi();
            boolean allowDownload = NetworkState.isDownloadAllowed();
            AudioItem currentItem = null;

            if (activity.audioService != null)
            {
                sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, items are compared with an empty item
                // instead of that list's track.
                currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
            }

            int size = activity.playlist.size();
            // The loop checks isCancelled each pass, so cancelling from onStop ends the walk
            // early.
            for (int i = 0; (i < size) && (! isCancelled()); i++)
            {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null)
                    continue;

                String uri = item.uri;
                boolean isCurrent = (activity.audioService != null) && item.matches(currentItem);

                // Ensure any downloaded files that are still available are flagged as such
                if (activity.cacheService.isTracked(uri))
                {
                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                    if (cacheItem.downloaded)
                    {
                        // A file counts as available only on Wi-Fi and when it exists, so off
                        // Wi-Fi every downloaded flag is cleared.
                        boolean available = onWifi && hasCachedFile(activity, cacheItem.fileName);

                        if (! available)
                        {
                            activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean present = false;
                        present = onWifi && hasCachedFile(activity, cacheItem.fileName);

                        if (present)
                            activity.cacheService.setDownloaded(uri, true);
                        else
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                        changed = true;
                    }

                    if (activity.audioService != null)
                    {
                        // Find items set for download and offer to service.
                        CacheItem.CacheState state = cacheItem.state;
                        if (allowDownload && (state == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isDownloadable() && (! item.type.isLiveStream()))
                                activity.cacheService.queueDownload(item.uri);
                        }
                        else
                        if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        {
                            // Playing or streaming marks left on any track other than the live one
                            // are reset to STOPPED.
                            if (! sameList || ! isCurrent)
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                }

                // Ensure current item status is accurate
                if (sameList && isCurrent)
                {
                    if (activity.audioService.isPlaying())
                    {
                        // The live track is marked STREAMING or PLAYING by the service's streaming
                        // flag, or PAUSED; a stopped service changes nothing.
                        if (activity.audioService.isStreaming())
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        else
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        changed = true;
                    }
                    else
                    if (activity.audioService.isPaused())
                    {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the walk changed something and the task was not cancelled.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean)result;

            if (! isCancelled() && updateList)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Receives the manager's results. LOADED and EXPANDED swap in the manager's playlist and sync
     * it into the service; NOT_LOADED starts an expansion from resources; ERROR hides progress
     * only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; a service without a list counts as a match.
                boolean playMatchesLoaded = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so the loaded list keeps the old
                // playlist's mode; repeat always starts OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newlyLoadedPlaylist = Radio8006_PlaylistManager.getCurrentPlaylist();
                if (newlyLoadedPlaylist != null)
                {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is written back to the playlist file through the
                    // manager.
                    savePlaylist();

                    if (playMatchesLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    // Reloading while this playlist is paused restarts the blinker that the
                    // playlist swap would otherwise leave idle.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like LOADED, except that nothing is saved here, because the expand
                // request asked the manager to save after expanding.
                boolean playMatchesLoaded = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newlyLoadedPlaylist = Radio8006_PlaylistManager.getCurrentPlaylist();
                if (newlyLoadedPlaylist != null)
                {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playMatchesLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Progress is hidden even when no playlist arrived.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the refresh progress; save and load errors are ignored.
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
