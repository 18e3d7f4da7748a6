/*
 * Runs a station-list screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and keeps the controls, now-playing text and
 * list rows in step through local broadcasts from those services and from
 * Radio5553_PlaylistManager. The playlist is either built directly from resource arrays in
 * onCreate, or loaded or expanded asynchronously by the playlist manager, which hands it back
 * through its static current playlist plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * onStart binds the audio service and registers the receivers, and onStop undoes both, so receiver
 * callbacks only arrive between those calls. Track info is fetched by a task chosen by item kind
 * and shown through managed dialogs. Ringtone, notification and alarm requests pass through a
 * write-settings check and a storage permission request, with the pending request held in fields
 * until the result comes back.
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
import android.support.v4.content.ContextCompat;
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

public class Radio5553 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    // Properties

    // Private properties
    private static boolean retainDefault = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; it gates saving in onStop and reloading in onRestart, and it is carried
     * through the instance-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the service-connect callback or refreshList plays track 0 once both the service
     * and the playlist exist, then clears it; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of onServiceConnected or refreshList first sees both the service and the playlist
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps onStart from calling bindService a second time while an earlier bind has not yet
     * connected; onStop resets it along with serviceConnected.
     */
    private boolean serviceBindPending = false;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * dialog, and onPrepareDialog scrolls back to it after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Background colour of the playback control bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting tint for the controls; applyToolbarColor replaces it with the theme's or the
     * swatch's text colour.
     */
    private int textColor = -536870913;
    private int controlColor = -536870913;
    /**
     * These trackInfo strings are the contents of DIALOG_TRACK_INFO; showTrackInfo or the file
     * metadata listener fills them, onPrepareDialog reads them, and they survive recreation
     * through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch,
     * and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URL of the last live stream whose info fetch reported an error; isNewBadTrackInfoHtml
     * compares against it so the same stream is not fetched again, and it is volatile because task
     * callbacks write it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Last text given to setTrackTitle; it is saved and restored with the instance state, and the
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    // Helpers
    private static ActivityHelper sActivityHelper = new ActivityHelper();

    // Our list UI to display the channels.
    protected RecyclerView recyclerView;
    /**
     * Shared with savePosition, refreshList and the goto-current-track menu action, which read or
     * set the scroll position through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, found in onCreateOptionsMenu only while refreshNeeded is true; when it
     * is null the refresh animation falls back to the refreshAnimating flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry is offered at all; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; both dialog buttons clear it, and
     * onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId, and the share
     * actions pass it to AppNameResolver.getAppName.
     */
    int listAccentColor = -1;

    // The current playlist
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoTaskRef;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) remembered while a permission dialog or
     * the system settings screen is open; -1 means nothing pending, and it is always reset
     * together with pendingPermissionTrack.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index for the pending sound request, with -1 meaning none.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Each receiver field is null while unregistered; onStart registers a new one only when the
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receives state, position, now-playing, track and error broadcasts from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;

    // Which context menu entries and menu actions are offered.
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised, only sharing is enabled.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share action is shown in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuShown = true;

    // Broadcast action sent when the now playing text changes
    private static final String NOW_PLAYING_TEXT_ACTION = "com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED";

    // True if we have bound to the Audio Service.
    private boolean serviceConnected = false;

    // True if we have bound to the Audio Cache Service
    private boolean cacheServiceBound;

    // The Audio Service
    private AudioService audioService;

    // The Audio Cache Service
    private AudioCacheService audioCacheService;

    // Playback control UI references
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CONFIGURE_WRITE_SETTINGS = 50;
    /**
     * These three codes act both as permission request codes and as the sound kind in
     * setSoundWithPermission; they map to ringtone types 1, 2 and 4 (alarm is 3 here but 4 there).
     */
    private static final int REQUEST_CONFIRM_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_CONFIRM_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_CONFIRM_WRITE_SETTINGS_ALARM = 3;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Blink phase: the next tick shows the time when true and hides it when false, then flips.
     */
    private boolean progressVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to change dialogs and toasts.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastDisplayRotation = -1;

    // Makes the elapsed time blink by toggling its visibility.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick toggles visibility; starting from progressVisible false, the first
        // tick hides the time and sets the flag to true, and the next tick shows it again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Label under which the base activity reports this screen to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Service connections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect it adopts or hands over the playlist, refreshes the controls, and consumes
        // any pending autoplay request; the cast assumes the binder is a ServiceBinder.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Refreshes the controls first, against whatever playlist the service already holds.
            refreshPlaybackUi();
            // A paused player on this playlist makes the elapsed time blink from the start.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Playlist hand-off needs both objects; when the playlist is still loading
            // asynchronously, the PLAYLIST_LOADED handler does this step instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, its copy is adopted so
                    // the current index and state shown match the player; the adapter is pointed
                    // at that copy too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of our playlist.
                        playlist = servicePlaylist;
                        // Marks the service with the same player type value 3 that the bind intent
                        // carries, and turns off its auto-play.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given ours without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay index plays only if the player is stopped, or paused on a
                // different playlist; for example, a player paused on this playlist is left alone,
                // yet the index is still cleared and the autoPlayPending path is skipped by the
                // return.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without an explicit index, a pending request plays track 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The file passed to selectFile is chosen before this screen's cache file is loaded
            // and merged into it, so the merge lands in that selection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio5553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops trackInfoTaskRef, since it is tied to the cache service's session.
            cacheServiceBound = false;
            trackInfoTaskRef = null;
        }
    };

    // Broadcast Receivers

    /**
     * Handles broadcast events broadcast by the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is ignored unless the service is playing this screen's playlist, so
         * broadcasts about another playlist never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change updates the buttons, seek bar, time and blink, then refreshes every
            // row because the current track's row may change.
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Preparing resets the seek bar and time to 0:00 and stops the time
                        // blinking.
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes position and title, shows pause, and stops the blink so
                    // the time stays visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it currently shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The current track's status may have changed. Force the list to be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates set the seek bar, when there is one, and the elapsed time text from
            // the same extra.
            if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setTimeText(position);
                } else {
                    // This indicates where we are in the current track
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // Now-playing text: empty or missing becomes no_track; while stopped, a real title is
            // blanked unless the title already reads no_track, so a stopped player keeps "no
            // track" rather than a stale song name.
            if (NOW_PLAYING_TEXT_ACTION.equals(action)) {
                // This is the current "now playing" text from the station.
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
                return;
            }

            // Track changes need no work here; the state and now-playing broadcasts update the
            // display.
            if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A service error replaces the title with its message when one is supplied.
            if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // Display the error message returned by the service.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                    setTrackTitle(nowPlaying);
                }
                return;
            }
        }
    }

    /**
     * Handles broadcast events broadcast by the Audio Cache Service when a file is being downloaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives nothing: the cache service's download broadcasts are not acted on here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles events broadcast by the Set Ringtone Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are accepted without any UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles broadcast events broadcast by the Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists delivered by the playlist manager, retries an expansion when loading
         * fails, and ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean markCurrent;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            // markCurrent is computed before the playlist field is replaced, so it asks whether
            // the service holds nothing or the old version of this playlist; only then does the
            // service get the new one.
            if ("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager has loaded the playlist.
                markCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist's shuffle mode here, which carries
                // the user's choice onto the loaded playlist.
                shuffleMode = getPlaylistMode();
                // The loaded playlist is passed through the manager's static slot, not in the
                // intent; when it is null, nothing changes.
                Playlist tempPlaylist = Radio5553_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so the service's current index and
                    // player state are already on the playlist when the adapter receives it.
                    syncPlaylist(playlist);
                    refreshList();

                    // Writes the playlist back out right away.
                    savePlaylist();

                    if (markCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls against the new playlist and starts the blink when
                    // the player is paused on it.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
                return;
            }

            // No saved playlist could be used, so it is rebuilt from the track arrays.
            if ("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We were unable to load a playlist, so build it again.
                expandPlaylist();
                return;
            }

            // Handled like a load, but without a save, because expandPlaylist asks the manager to
            // save after expanding; the refresh animation stops even when no playlist came back.
            if ("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager has expanded the playlist. Now, refresh the list.
                markCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio5553_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (markCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // Saves need no follow-up.
            if ("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra holds a PlaylistStatus name; only an expansion failure ends the
            // refresh animation, and a missing extra is ignored.
            if ("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Overrides

    @Override
    protected boolean isToolbarEnabled() {
        // The base activity shows a toolbar for this screen.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5553_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable when ActivityHelper reports it under the "material" key.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the ad layout and the stub for the controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds to the audio service once, and registers the three local
     * receivers; localBroadcastManager is set in onCreate, which runs first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service so that we can communicate with it.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            // The START action and player type 3 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register to receive intents broadcast by the Audio Service.
        if (audioServiceReceiver == null) {
            // These five actions are exactly the ones AudioServiceReceiver tests for.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(NOW_PLAYING_TEXT_ACTION);
            audioServiceFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register to receive intents broadcast by the Set Ringtone Service.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register to receive intents broadcast by the Playlist Manager intent service.
        if (playlistManagerReceiver == null) {
            // Playlist manager results, matched one for one by PlaylistManagerReceiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls up to date with a service that was already connected before this
        // start.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds, unregisters every receiver,
     * and stops the time updates so nothing touches views while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // If the playlist is being saved or expanded, don't save it in this state.
            if (!Radio5553_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceConnected) {
            // Both bind flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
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

        // The cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            // Stops the once-a-second updater and the blink, and leaves the time visible.
            timeCurrentView.removeCallbacks(progressUpdater);
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist refreshes its ad and re-reads the manager's
        // status: EXPANDED rebuilds, SAVED reloads, and any other status leaves it alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus listStatus = Radio5553_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                // The playlist is saved but may not be fresh. Load it, accepting it if less than a day old.
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving the list position on every pause lets refreshList scroll back to it later.
        super.onPause();

        // Save the current position of the list
        savePosition();

        retainingInstance = false;
    }

    /**
     * Saves the pending fetch item, the last failed URL, the dialog state and texts, the title and
     * the refresh flags, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putSerializable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View svw = trackInfoView.findViewById(R.id.scrollview);
            if (svw != null) {
                trackInfoScrollY = svw.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the broadcast manager, controls and list, restores state, then builds the
        // playlist directly or has the manager load it.
        super.onCreate(savedInstanceState);

        // Broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title
        setToolbarTitle(R.string.Radio5553_activity_title);

        // Inflate the radio controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates radio_controls with no id of its own; if inflating yields nothing, the
        // stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; a layout without one of them is
        // tolerated.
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

        // Set up our list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still at the -1 sentinel.
        if (listAccentColor == -1) {
            listAccentColor = AppNameResolver.resolveId(this);
        }

        // Becomes true when the dialog was showing or a fetch was pending; the playlist load then
        // accepts a saved playlist of any age.
        boolean restoring = false;

        // Restore the instance.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoring = true;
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
                // Puts the saved title straight back on screen.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreating the activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set the list.
        if (Radio5553_PlaylistManager.isLoading(this)) {
            // It will load asynchronously.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio5553_track_types,
                        R.array.Radio5553_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation again.
            if (Radio5553_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the saved file, and any other
            // playlist is built synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5553_track_types,
                    R.array.Radio5553_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // When restoring, accept a saved playlist of any age; otherwise only one less than a day old.
                startLoadPlaylist(showingTrackInfo || restoring ? 0L : 86400000L);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same path, source, repeat mode and id as expandPlaylist.
                builder.name = "Radio5553/radio_playlist_163255_130378_5553";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio5553_track_files,
                        R.array.Radio5553_track_titles,
                        R.array.Radio5553_track_descriptions,
                        R.array.Radio5553_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation when a display is available.
        Display screen = wm.getDefaultDisplay();
        if (screen != null) {
            lastDisplayRotation = screen.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress while info is fetched; cancelling it cancels the running
                // task and removes the dialog so the next request builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the dialog cancels the active task.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dia2) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so it fills the info dialog from the current fields or starts
        // a fetch for pendingTrack.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView sv;
                View hv;
                View lv;

                sv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (sv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    sv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text; all three are
                // shown when the value is non-empty and removed with GONE otherwise, and the
                // album, year, stream and description sections below follow the same pattern.
                hv = trackInfoView.findViewById(R.id.artist_heading);
                lv = trackInfoView.findViewById(R.id.artist_line);
                sv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (sv != null) {
                        sv.setText(trackInfoArtist);
                        sv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                sv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (sv != null) {
                        sv.setText(trackInfoAlbum);
                        sv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                sv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (sv != null) {
                        sv.setText(trackInfoYear);
                        sv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                sv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (sv != null) {
                        sv.setText(trackInfoShoutcast);
                        sv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                sv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (sv != null) {
                        sv.setText(trackInfoDescription);
                        sv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling immediately would be clamped to the old content height.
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
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Three paths: live streams fetch stream info, assets read tags through a file
            // descriptor, and other files read tags from their URI.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final String url = audioItem.uri;
                    // Only try to read the stream's metadata if this URL hasn't failed before.
                    if (isNewBadTrackInfoHtml(url)) {
                        pendingTrack = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new StreamInfoTask.ExpandListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }

                                    @Override
                                    public void onError(String html, int errorCode) {
                                        // Remembers the failing URL, so the next request for the
                                        // same stream skips the fetch.
                                        // onStreamInfo(StreamInfo.empty()) follows.
                                        lastBadTrackInfoHtml = url;
                                    }
                                });
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel the fetch.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }

                } else {
                    pendingTrack = audioItem;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(final TrackMetadata metadata) {
                            // Null metadata: the file's tags could not be read.
                            if (metadata == null) {
                                onGetInfoError(null);
                                return;
                            }
                            // The file's tags fill artist, album and year.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        // An empty stream field hides that section for files,
                                        // whose artist, album and year come from the tags instead.
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }

                        // On failure the user sees a toast, then the dialog with just title and
                        // description.
                        public void onGetInfoError(Exception ex) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio5553.this,
                                                R.string.no_shoutcast_metadata_found,
                                                Toast.LENGTH_LONG).show();
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                            Analytics.trackEvent("Radio", "Show Track Info", "Error");
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String audioFile = audioItem.uri;
                            // Asset paths are relative to the playlist's folder when it has a
                            // non-empty one, for example folder "a" and uri "b.mp3" give
                            // "a/b.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFile = audioFolder + "/" + audioFile;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // shows the same fallback as a failed read.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio5553.this,
                                                R.string.no_shoutcast_metadata_found,
                                                Toast.LENGTH_LONG).show();
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read by URI in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed with a toast.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio5553.this,
                                    R.string.no_shoutcast_metadata_found,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an action with its icon; refresh appears only for expandable
        // playlists, and an animation requested earlier starts once its item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (refreshNeeded) {
            // The refresh item must be kept before startRefreshAnimation runs, or the request
            // would only be re-flagged.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item.
        boolean result;
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Refresh saves the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio5553");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the base class also processes them after
            // the mode is stored.
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries count as handled only when a playlist exists to apply them to.
            case R.id.repeat_mode_single: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                handled = result;
                break;
            }

            case R.id.repeat_mode_all: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                handled = result;
                break;
            }

            case R.id.repeat_mode_off: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                handled = result;
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls to the service's current index only when the service is playing this
                // playlist and has a track loaded.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Share text prefers the service's now-playing text plus the item's URI when
                // shareable, falls back to the local current item, and finally to the app name;
                // for example, now-playing "Song" with a shareable item gives the listening_to
                // text for "Song" followed by a space and the URI.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, listAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        // Anything not handled here goes to the base class, whose result is returned.
        if (!handled) {
            result = super.onOptionsItemSelected(item);
            handled = result;
        }

        return handled;
    }

    // MivorioActivity methods

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout once the base class allows a delayed load.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no colour, so the control bar keeps its background; the text
        // colour is applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if (llay != null) {
                llay.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    // Interface callbacks

    @Override
    public void onClick(View view) {
        // Playback buttons send intents to the bound service; prev and next move the local index
        // when the service is on another playlist, and the indicators toggle shuffle or cycle
        // repeat.
        if (view != null) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play first gives the service this playlist, then starts from its current
                        // index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio5553");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With the service on this playlist, the service moves the track; otherwise
                    // only the local current index changes and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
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
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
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
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a null playlist or mode
                    // counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio5553");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id selects the action, as read
        // back in onContextItemSelected; nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            // Menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is also offered only on devices with a phone radio.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, so -1 is passed to the base class unhandled.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Download-and-play builds a PLAY intent for the track plus a pending load intent for
            // the playlist, and hands both to the cache service to fire when the download
            // finishes; live streams and non-downloadable items are skipped.
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator, so these PendingIntents do not
                        // replace each other.
                        int id = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent playlistIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                        playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                        playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", list.id);
                        }
                        playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5553_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                        }

                        // Pass along a request to the playlist manager to load the playlist.
                        Intent loadIntent = Radio5553_PlaylistManager.createLoadIntent(this,
                                "Radio5553_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playlistIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, id,
                                playlistIntent, 0);

                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise the download request
                        // is sent as a service intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    autoPlayPendingIntent);
                        } else {
                            // Ask the cache service to download the file and play it when done.
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // Which file to download.
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio5553");
                    }
                }
                break;
            }
            // Queue download without autoplay, again only for downloadable, non-live items.
            case 12: { // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // Which file to download.
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 19: { // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Deletes the local copy.
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Marking unplayed resets the player when the item is the one the service is on, and
            // in every case with a bound cache service sets its stored progress to 0.
            case 18: { // Mark as unplayed
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Track info only sets pendingTrack and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Shares the track's built text when sharing is allowed, or shows a toast for a
            // missing item or playlist.
            case 4: { // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowPlaying = buildNowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, listAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            }
            // Each sound kind runs at once when writing settings is allowed, or first sends the
            // user to the write-settings screen.
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CONFIRM_WRITE_SETTINGS_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CONFIRM_WRITE_SETTINGS_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CONFIRM_WRITE_SETTINGS_NOTIFICATION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CONFIRM_WRITE_SETTINGS_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CONFIRM_WRITE_SETTINGS_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CONFIRM_WRITE_SETTINGS_ALARM,
                                trackIndex);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: { // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5553");
                break;
            }
            case 16: { // Pause
                // Pause and stop act only when the chosen track is the current one on the
                // service's copy of this playlist.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    // Overridable methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending request continues only if writing is
        // now allowed; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CONFIGURE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // The setting is now set and we can make our original request.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the sound kind: 1 sets a ringtone (type 1), 2 a notification sound
        // (type 2), and 3 an alarm (type 4).
        switch (requestCode) {
            case REQUEST_CONFIRM_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 1);
                }
                break;
            case REQUEST_CONFIRM_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 2);
                }
                break;
            case REQUEST_CONFIRM_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including denial.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Private methods

    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Records the request, then needs storage permission: it shows a rationale dialog when
        // Android asks for one, otherwise requests directly with soundType as the request code, or
        // runs at once when permission is already granted.
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks again using the stored type as request code; the negative button, any
                // other button or cancelling drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let's ask again.
                                ActivityCompat.requestPermissions(
                                        Radio5553.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // We already have permission.
            switch (soundType) {
                case REQUEST_CONFIRM_WRITE_SETTINGS_RINGTONE:
                    setRingtoneFromTrack(trackIndex, 1);
                    break;
                case REQUEST_CONFIRM_WRITE_SETTINGS_NOTIFICATION:
                    setRingtoneFromTrack(trackIndex, 2);
                    break;
                case REQUEST_CONFIRM_WRITE_SETTINGS_ALARM:
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void startLoadPlaylist(long requiredAge) {
        // requiredAge is in milliseconds; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.action.LOAD", null,
                this, Radio5553_PlaylistManager.class);

        // Name of the playlist as it will be saved locally.
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5553_playlist.json");

        // Oldest playlist we want to process.
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredAge);

        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clears the fetch state, then fills and shows the info dialog on the main thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    String shoutcast;
                    // Compares by identity with StreamInfo.empty(), so only that instance or null
                    // counts as no stream info.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Station", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + nl + nl + streamInfo.getSongTitle()
                                : audioItem.title;
                        // The stream text lists online status, current and unique listeners, peak,
                        // maximum, and bitrate, one per line.
                        shoutcast = getString(streamInfo.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections are hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URL differs from the last
                    // failure.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the local playlist, then stores its name under
        // REPEAT_MODE; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode for later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both the local playlist and the service's, which may be the same
        // object, and stores it under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist managed = audioService != null ? audioService.getPlaylist() : null;
        if (managed != null) {
            managed.shuffleMode = shuffleMode;
        }

        // Save the shuffle mode for later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; cancelling goes to the
        // separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isNewBadTrackInfoHtml(String url) {
        // True only for a non-null URL that differs from the last failed one; for example, with
        // "u" remembered, "u" gives false and "v" gives true.
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remembers the request, then offers the system screen where the user can allow writing
        // settings for this package; its result arrives with REQUEST_CONFIGURE_WRITE_SETTINGS.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        startActivityForResult(intent, REQUEST_CONFIGURE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel the request.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColor(int textColor) {

        // Apply custom color (if present) or apply color from theme attr
        if (textColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeId = ThemeUtils.getThemeStyle(this, themeAttr);
                int res = ThemeUtils.getTextColor(themeId);
                this.textColor = res;
            }
        } else {
            this.textColor = textColor;
        }

        // Blend the text color with the toolbar theme for the control color.
        controlColor = this.textColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int themeId = ThemeUtils.getThemeStyle(this, themeAttr);
            int res = ThemeUtils.getAccentColor(themeId, this.textColor);
            controlColor = res;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icons' colour with the tint and keeps their shape.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.textColor);
        }
        trackTextView = (TextView) findViewById(R.id.time_current);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sound types: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Needs mounted external storage, a valid item, a non-live item, and a phone radio when
        // setting a ringtone; each failure shows its own toast.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the ringtone type are handed to
                        // SetRingtoneService, which does the work.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached; onStop does not clear it.
        TextView timeTextView = timeCurrentView;
        if (timeTextView == null) {
            timeTextView = (TextView) findViewById(R.id.time_current);
            timeCurrentView = timeTextView;
        }
        if (timeTextView != null) {
            timeTextView.setText(text);
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" using only the parts present, for example "T (A,
        // Y)" with no artist or "T (R)" with artist R alone, adds the URI when shareable, and uses
        // the URI alone when there is no title.
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0 ? true : false;
                boolean haveArtistAlbum = artist != null && artist.length() > 0 ? true : false;
                boolean haveYear = year != null && year.length() > 0 ? true : false;
                if (haveAlbum || haveArtistAlbum || haveYear) {
                    nowPlaying = trackTitle + " (";
                    if (!haveAlbum) {
                        if (!haveArtistAlbum) {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        } else {
                            nowPlaying += artist;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                    } else {
                        nowPlaying += albumTitle;
                        if (haveArtistAlbum) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to text, even when empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    private String getSoundTypeName(int type) {
        // Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
        switch(type) {
            case 1:
                type = R.string.ringtone;
                break;
            case 2:
                type = R.string.notification_sound;
                break;
            case 4:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void playTrack(int trackIndex) {
        // Sets the playlist's index first, then reads the item through the adapter; nothing is
        // sent unless both the item and the service exist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackUi set the title again from the
            // service, since it only does so while the view is uncached.
            trackTitleView = null;

            // Binds with the play intent when no connection exists; otherwise refreshes the
            // controls now.
            if (!serviceConnected) {
                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Remembers the text for saving and for the no_track comparisons, then shows it.
        statusText = title;
        TextView trackTextView = trackTitleView;
        if (trackTextView == null) {
            trackTextView = (TextView) findViewById(R.id.track_title);
            trackTitleView = trackTextView;
        }
        if (trackTextView != null) {
            trackTextView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist with the same name, source, modes and id as
        // onCreate's, plus the resource array ids to fill it from; the result comes back as
        // PLAYLIST_EXPANDED.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5553_PlaylistManager.class);

        // Set up a playlist and give it to the manager, which fills in its tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio5553/radio_playlist_163255_130378_5553";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Set before the intent is sent so the manager finds the playlist when it handles the
        // request.
        Radio5553_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5553_track_files);
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5553_track_titles);
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5553_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5553_track_types);
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5553_playlist.json");

        // As soon as we are finished updating the playlist, save it.
        loadIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        // The animation runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Reuses the adapter when one exists, scrolls to the saved position, then consumes any
        // autoplay request once the service is connected.
        if (recyclerView == null) {
            return;
        }

        // Reuse the adapter if there is one.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =  new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio5553);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Restore list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested automatic playback.
        if (playlist != null && audioService != null) {
            // Plays only if the player is stopped, or paused on another playlist; the explicit
            // index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request it returns early and leaves the flag alone.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    int index = 0;
                    playTrack(index);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle choices are kept in this named preferences file, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Order: local playlist's mode, then the service's, then SEQUENTIAL.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // Saves the list position and the playlist's player state and current track.
    private void savePosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's player state name and current index are saved alongside
                        // the position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares by isSameAs, which the playlist hand-off code also relies on rather than object
        // identity.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs explicit user approval from API 23 on; earlier versions
        // allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneRadio() {

        // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise the flag makes
        // onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void refreshPlaybackUi() {
        // Only acts while the service plays this playlist; the title is set only when the view is
        // uncached, and -1 from getPosition shows 0:00.
        String position;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    position = TimeFormatter.format(seekPosition);
                } else {
                    position = "0:00";
                }
                setTimeText(position);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps a single pending updater, so ticks do not pile up
                        // when this runs repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Shows pause while playing, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the Audio Service, keeping the service's current track and state.
    private void syncPlaylist(Playlist newPlaylist) {
        // Both callers have just set the playlist field to newPlaylist, so matches compares the
        // service's list with the new one; when they differ but are the same playlist, the current
        // track is located in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the current item is found in the new list by item, then by
                    // URI, with -1 when absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new list shows the same playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.action.SAVE", null,
                this, Radio5553_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5553_playlist.json");
        // The playlist travels through the manager's static slot, set before the SAVE intent goes
        // out.
        Radio5553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; otherwise play shows.
        boolean playingTrack = playing && isPlayingThisPlaylist();
        ImageButton playButton = this.playButton;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
            this.playButton = playButton;
        }

        if (playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            this.pauseButton = pauseButton;
        }

        if (pauseButton != null) {
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the elapsed time (and seek bar, if present) once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the time, and the seek bar when present, then reschedules itself every 1000 ms
        // only while playing, so it stops on its own once playback stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String seekPositionString = TimeFormatter.format(seekPosition);
                        setTimeText(seekPositionString);
                    } else {
                        // -1 from getPosition goes to the bar and the text shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player's current item; the radio field must be set before execution, and the
     * Boolean result says whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio5553 radio;

        @Override
        protected Object doInBackground(Object[] paramArray) {

            boolean result = false;

            // Without a playlist or a bound cache service there is nothing to check.
            if (radio.playlist == null || radio.audioCacheService == null) {

                return new Boolean(result);
            }

            boolean onWifi = NetworkState.isWifi();
            boolean cellularAllowed = NetworkState.isDownloadAllowed();

            if (radio.audioService != null) {

                boolean isSameAsPlayer = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is used so no item
                // counts as current.
                AudioItem audioItem = isSameAsPlayer
                        ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {

                        String url = item.uri;
                        boolean isSameAsCurrent = item.matches(audioItem);
                        // Only items the cache service tracks are reconciled.
                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // Verify the downloaded file still exists.
                                boolean exists = false;
                                // The file check runs only on Wi-Fi; off Wi-Fi, exists stays
                                // false.
                                if (onWifi) {
                                    if (radio.audioCacheService != null) {
                                        String cachedFilename = cacheItem.fileName;
                                        if (cachedFilename != null && cachedFilename.length() > 0) {
                                            String cachedPath = radio.audioCacheService.getCachedPath(cachedFilename);
                                            File file = new File(cachedPath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (!exists) {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (onWifi) {
                                    if (radio.audioCacheService != null) {
                                        String cachedFilename = cacheItem.fileName;
                                        if (cachedFilename != null && cachedFilename.length() > 0) {
                                            String cachedPath = radio.audioCacheService.getCachedPath(cachedFilename);
                                            File file = new File(cachedPath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (exists) {
                                    radio.audioCacheService.setDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState itemStatus = cacheItem.state;
                            // Queued items are queued again when cellular downloads are allowed
                            // and the item can be downloaded.
                            if (cellularAllowed && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(url);
                                }
                            } else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record for an item the player is not on
                                // becomes STOPPED.
                                if (!isSameAsPlayer || !isSameAsCurrent) {
                                    // Not the item the player is using, so it isn't playing anymore.
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current item's record mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused.
                        if (isSameAsPlayer && isSameAsCurrent) {
                            // This is the item the Audio Service is using; mirror its state.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    result = true;
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run.
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {

                        String url = item.uri;
                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // Verify the downloaded file still exists.
                                boolean exists = false;
                                if (onWifi) {
                                    if (radio.audioCacheService != null) {
                                        String cachedFilename = cacheItem.fileName;
                                        if (cachedFilename != null && cachedFilename.length() > 0) {
                                            String cachedPath = radio.audioCacheService.getCachedPath(cachedFilename);
                                            File file = new File(cachedPath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (!exists) {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (onWifi) {
                                    if (radio.audioCacheService != null) {
                                        String cachedFilename = cacheItem.fileName;
                                        if (cachedFilename != null && cachedFilename.length() > 0) {
                                            String cachedPath = radio.audioCacheService.getCachedPath(cachedFilename);
                                            File file = new File(cachedPath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (exists) {
                                    radio.audioCacheService.setDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean res = (Boolean)result;
            // Redraws the list only when the task was not cancelled and reported a change.
            if (!isCancelled()) {
                if (res && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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
}
