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
 * The activity is its own listener for the transport buttons and for the adapter's track-click and
 * context-menu callbacks, which is why updateRecyclerView passes this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Radio71066
    extends    MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean  enabled;
    /**
     * Created once for all instances in the static initializer and asked by isParentReachable
     * whether the parent screen can be reached.
     */
    private static ActivityHelper parentChecker;

    // Context menu groups
    private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE           = 1;
    /**
     * A context menu entry's group id names the action and its item id carries the track index.
     * The set-as values 1 to 3 are also used as runtime permission request codes by
     * setAsRingtoneOrSound, and onRequestPermissionsResult switches on them, so changing these
     * numbers changes both paths and any clash with a request code the base class handles would
     * route its result here instead.
     */
    private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND        = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE                  = 4;
    private static final int AUDIO_CONTEXT_MENU_INFO                   = 6;
    /**
     * Groups 11 to 19 each get a case in onContextItemSelected, where each acts on the track whose
     * index is the selected item's id.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY      = 11;
    private static final int AUDIO_CONTEXT_MENU_CACHE                  = 12;
    private static final int AUDIO_CONTEXT_MENU_STOP_CACHING           = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY                   = 14;
    private static final int AUDIO_CONTEXT_MENU_LISTEN_CACHED          = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE                  = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP                   = 17;
    private static final int AUDIO_CONTEXT_MENU_CLOBBER                = 18;
    private static final int AUDIO_CONTEXT_MENU_FORGET_CACHED          = 19;

    /**
     * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog:
     * GET_TRACK_INFO is the spinner shown while a lookup runs, SHOW_TRACK_INFO displays the
     * collected fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO  = 3;

    private ImageButton             pauseButton;
    private ImageButton             playButton;
    private int                     toolbarColor;
    private ImageButton             stopButton;

    /**
     * Stays -1 until onCreate resolves it with AppNameResolver; the resolved id feeds the app-name
     * fallback text used when sharing.
     */
    int appTitleId = -1;

    // Saved instance state
    boolean showingTrackInfo;
    /**
     * Mirrors whatever setTrackTitleText last set, even when no title view was found, so it can be
     * saved across recreation and compared with the no_track string when deciding whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * The track* fields hold the contents of the track-info dialog: they are filled by
     * setStreamTrackInfo or by the metadata callback, read by onPrepareDialog, and written to and
     * read back from the saved instance state so the dialog survives a rotation.
     */
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    String trackShoutcast;
    String trackTitle;
    String trackYear;

    /**
     * Holds the stream URL whose last info lookup failed; isNewBadHtml compares against it so the
     * same stream is not looked up again. Declared volatile so a write made from the lookup's
     * error callback is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * clears it and each play attempt clears it again.
     */
    private boolean pendingFirstTrack;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than being built directly from resources; it decides whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to start the refresh animation made before the options menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    // Set As... request
    private int             pendingRequestTrack = -1;
    /**
     * A set-as request parked while a permission prompt or the system settings page is open; -1 in
     * both fields means nothing is pending, and every path that finishes or abandons the request
     * resets both together.
     */
    private int             pendingRequestType  = -1;

    static {
        // Runs once when the class loads, before any instance exists.
        parentChecker = new ActivityHelper();
        enabled       = true;
    }

    /**
     * The track whose info is being fetched; saved under "GettingTrackInfo" so a recreated
     * activity knows a lookup was under way, and cleared when the lookup ends or its dialog is
     * cancelled.
     */
    AudioItem    pendingItem;
    /**
     * Vertical scroll of the track-info text, saved on rotation and reapplied after the dialog is
     * laid out; reset to 0 for each new track.
     */
    int          trackInfoScrollY;
    /**
     * The lookup currently running, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; the callbacks set it back to null when they finish.
     */
    TrackInfoTask2 trackInfoTask;

    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for the info dialog and reused on every later show, because
     * onPrepareDialog and onSaveInstanceState reach into this same view.
     */
    private View         trackInfoView;
    /**
     * This screen's playlist; after onServiceConnected or a playlist broadcast it may be the very
     * object the service plays from, so changes made here can reach the service directly.
     */
    private Playlist     playlist;
    private PlayerType   playerType     = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so that a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast        toast          = null;
    /**
     * Both colours are overwritten by applyThemeColor, which onCreate calls before the screen is
     * shown.
     */
    private int          themeColor     = -536870913;
    private int          themeColorDark = -536870913;

    // Service
    private AudioService          audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean               serviceBound      = false;
    private AudioServiceReceiver  audioServiceReceiver;

    // Cache service
    private AudioCacheService     audioCacheService;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled so it stops between tracks.
     */
    private CacheSyncTask         cacheTask;
    private boolean               cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask              pendingLoadTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver   setRingtoneReceiver;

    /**
     * Stops onStart from calling bindService a second time while an earlier bind is still waiting
     * for onServiceConnected; onStop resets it after unbinding.
     */
    private boolean               bindRequested         = false;
    /**
     * The set-as flags start false and sharing starts true; they decide both which entries
     * onCreateTrackContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled  = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick gives the elapsed-time view; each tick applies it and
     * then flips it.
     */
    private boolean titleVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds it, the main thread for
     * an activity, so runnables posted from lookup callbacks update views on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none. It is consumed
     * once, by whichever of onServiceConnected and updateRecyclerView first finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives the audio service's local broadcasts, registered in onStart and removed in onStop,
     * and turns them into button, seek bar, time and title updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action    = intent.getAction();
            // Ignores every broadcast unless the service holds this screen's playlist, so playback
            // started elsewhere does not overwrite this screen; isPlaylistPlaying also returns
            // false while audioService is null.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A track is being prepared: show its now-playing text, show the pause button,
                    // stop any blinking and rewind the seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                            currentTimeView != null) {
                            // Stopping the blinker leaves the time view in whatever state the last
                            // tick gave it, possibly invisible, so it is forced visible
                            // afterwards; the same pairing recurs in the Stopped and Playing cases
                            // and in onStop.
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:   {
                        // onStop drops the seekBar reference, so it is looked up again by id
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, except when the title already shows
                        // the no_track message, which is kept. Example: statusText "Song A"
                        // becomes ""; statusText equal to no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing:   {
                        // refreshPlaybackUi also restarts the once-a-second progressUpdater, which
                        // stops rescheduling itself whenever playback is not running.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null &&
                            currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // While paused, the elapsed time blinks until the next state change stops the
                    // blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every row is redrawn so the per-track state indicators match the new player
                // state; recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the broadcast, defaulting to 0, moves the seek bar when one is
                // present; the time text is updated either way.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track message. Otherwise, if the service
                // is stopped and the title is not already no_track, the text is replaced with ""
                // so a stopped player keeps a blank title, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else  if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
               // Shows the service's error message in the title; a broadcast without a message
               // leaves the title unchanged.
               final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager service's local broadcasts: a loaded or expanded playlist
     * replaces the screen's playlist, a failed load falls back to expanding from resources, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action    = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it asks whether the service
                // holds the old playlist or none at all; only then is the service handed the new
                // one, and a service busy with another screen's list is left alone.
                boolean    shouldPlay    = (audioService != null &&
                    (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio71066.this.playlist))) ? true : false;

                // A freshly loaded playlist always starts with repeat off.
                final Playlist.RepeatMode  repeatMode = Playlist.RepeatMode.OFF;

                // getShuffleMode still reads the old playlist here, since the field is replaced
                // only below, so the current shuffle choice carries over to the new list.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the result in a static slot; a null there leaves the current
                // playlist in place and skips every update below.
                final Playlist newPlaylist = Radio71066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter is repointed so the new list
                    // already carries the service's current index and player state when its rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // The loaded list is written back through the manager with the carried-over
                    // modes.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a reload of a paused playlist the blinking time is restarted, since
                    // nothing else restarts it until the next state broadcast.
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded from the saved file, so expandPlaylist asks the
                // manager to build it from resources; that also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean    shouldPlay    = (audioService != null &&
                    (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio71066.this.playlist))) ? true : false;

                final Playlist.RepeatMode  repeatMode = Playlist.RepeatMode.OFF;

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio71066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh animation always ends once
                // expansion is reported finished.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has an effect, ending the refresh animation that expandPlaylist
                // started.
                final String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache service's per-track records with the cached
     * files on disk and with the player's state, returning whether any record changed. Its
     * activity field must be set before execute, and it reads the activity's playlist and services
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71066 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean     changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network conditions are read once per pass and applied to every track.
                final boolean hasWiFi      = NetworkState.isWifi();
                final boolean hasInternet  = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    // Only when the service holds this playlist does its current item count as the
                    // playing track; otherwise AudioItem.empty() is what each track is matched
                    // against.
                    final boolean runningPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem     playingTrack    = runningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String    url         = track.uri;
                            final boolean   playingItem = track.matches(playingTrack);

                            // Tracks the cache service has no record for are skipped by the file
                            // checks and only reach the player-state block below.
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // Correct downloaded item with file state
                                if (item.downloaded) {
                                    // A record marked downloaded keeps the mark only while Wi-Fi
                                    // is reported and the cached file exists; if either fails, the
                                    // mark is cleared.
                                    if (!(hasWiFi && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED but without the downloaded mark
                                    // is repaired one way or the other: marked downloaded when the
                                    // file is there on Wi-Fi, otherwise reset to NONE.
                                    if (hasWiFi && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued tracks are pushed onto the running download queue when
                                // downloads are allowed; live streams and tracks that cannot be
                                // downloaded are left out.
                                if (hasInternet && state == CacheItem.CacheState.QUEUED) {
                                    // Add these to the running download queue
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!runningPlaylist || !playingItem)) {
                                    // A record that says playing or streaming for a track the
                                    // player is not on is demoted to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the player is on gets a status that mirrors the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (runningPlaylist && playingItem) {
                                // Running playlist and currently playing track
                                if (activity.audioService.isPlaying()) {
                                    // The streaming flag from the player picks STREAMING over
                                    // PLAYING for the same track.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A player that is neither playing nor paused, for example
                                    // stopped, leaves the record as it is and skips marking the
                                    // pass as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file-state repairs are made; the continue
                    // statements skip setting changed for records that already agree with the
                    // disk.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String    url         = track.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // Correct downloaded item with file state
                                if (item.downloaded) {
                                    if (hasWiFi && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWiFi && activity.isCachedFilePresent(item.fileName)) {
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

            // Returned boxed because the task is a raw AsyncTask; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean changed = (Boolean) obj;
            // Rows are redrawn only when the pass changed something and was not cancelled
            // meanwhile.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService when binding completes and settles which playlist the service uses
     * before playing any track requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; if get() returns null, audioService
            // stays null and the null checks below skip the rest.
            audioService  = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The first UI refresh happens here because the broadcasts received before binding
            // were ignored while no service was known.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service with no or an empty playlist adopts this one without
                // auto-play; a service already holding the same playlist lends its instance, so
                // index and state are shared and the adapter is repointed; a service busy with any
                // other non-empty playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Reconnected to player, use the player's current playlist
                    playlist = servicePlaylist;
                    // The same value 3 is written to playerType wherever this activity hands the
                    // service a playlist or a play request.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-requested track plays only if the service is stopped, or paused on a
                // playlist other than this one, so an ongoing session is not interrupted; the
                // request is discarded either way. Example: autoPlayTrack 2 with a stopped service
                // plays track 2 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaylistPlaying())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingFirstTrack  = false;
                } else if (pendingFirstTrack) {
                    // The queued first-track request plays track 0 and is then cleared.
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; the cache index file is selected first and then the
     * records in this screen's own cache file are merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService  = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio71066_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending load task is dropped together with the connection.
            pendingLoadTask = null;
        }
    };

    /**
     * These views are looked up lazily; onStop drops the title and seek bar references, and the
     * setters find them again by id when they are null.
     */
    private TextView currentTimeView;
    private SeekBar   seekBar;
    private TextView  trackTitleView;


    /**
     * Each tick toggles the elapsed-time view between visible and invisible; it is started while
     * paused and every stop is followed by forcing the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Selects the track at position, gives the service this playlist and sends it a play request
     * for that index; the intent goes through startService so the service keeps playing beyond the
     * binding. Nothing is sent when the adapter has no item there or no service is known.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, which must be a PlaylistAdapter, rather than from
        // the playlist.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The action name comes from the service itself, so this code does not depend on its
            // literal value.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio71066.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view reference makes refreshPlaybackUi, which sets the title only
            // when that reference is null, reload the title from the service's now-playing text.
            trackTitleView = null;
            // With a known service but a cleared bound flag, for example after
            // onServiceDisconnected, the same intent is used to bind again; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Polls the service position and updates the seek bar and time; it reposts itself after 1000
     * ms only while the service is playing, so the chain ends on pause or stop and is restarted by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 shows "0:00" in place of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated and the next tick is posted on
                // the time view.
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to their display labels for the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:            return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:        return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:               return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looks the view up again when the reference was dropped and does nothing if the layout has no
     * such view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(final String text) {
        // The text is stored before the view lookup so it is remembered and saved even when no
        // title view exists.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(final boolean playerIsRunning) {
        // The pause button shows only when the player runs and holds this playlist; in every other
        // case the play button shows. Example: true passed while the service plays another
        // screen's list still shows play.
        boolean playerIsActive = playerIsRunning && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings title, time, progress polling and buttons in line with the service, and does nothing
     * unless the service holds this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view reference is null, which is how playTrackAt
                // and onStop force a reload of the now-playing text.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any pending updater is removed before a new one is posted, so at most
                        // one polling chain runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // No track loaded: the time shows zero and the buttons are still updated below.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False for a null or empty name or a disconnected cache service; otherwise the cache service
     * maps the name to a path, whose existence on disk decides.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist yet,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The service's list is compared with this screen's old playlist; when they differ
                // and the service's list is not the same playlist as the new one, the method
                // returns without handing over, so another screen's playback is kept.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by URI. Example: a reload moved the playing URL from index 4 to 7,
                    // so the URI search finds 7.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            index = newPlaylist.indexOf(playingTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, when nothing matched or nothing plays, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the player's state so its rows can show whether it is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Update service's playlist
            audioService.setPlaylist(newPlaylist);
            // Reached for a service whose playlist was null or that matched this screen's old
            // list.
            audioService.playerType = 3;
        }
    }

    /**
     * Sends one track to SetRingtoneService after checking that external storage is mounted, that
     * the index is valid, that the track is not a live stream and, for a ringtone, that the device
     * has telephony; each failure shows a toast and nothing is sent.
     */
    private void startSetRingtoneService(int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                            String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                            Toast.makeText(Radio71066.this, toastText, Toast.LENGTH_LONG).show();
                            return;
                       } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio71066.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                       }

                    // The track, the playlist's folder and the RingtoneManager type travel in the
                    // intent; the outcome arrives as a RINGTONE_SET or ERROR broadcast for
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(Radio71066.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM"      , audioItem);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER"    , playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE"   , ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio71066.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71066.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio71066.this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file holds the shuffle and repeat modes, while savePlaybackState
        // uses getPreferences, a file named after this activity's class.
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays,
     * whose ids travel in the intent together with the file name to save to. An empty playlist
     * with this screen's name, id and modes is placed in the manager's static slot first; the
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio71066_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71066/radio_playlist_163255_130378_71066";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The name and the id of the class match the ones onCreate gives a resource-built
        // playlist.
        builder.id = getClass().getName();
        Radio71066_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID"          , R.array.Radio71066_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID"         , R.array.Radio71066_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID"   , R.array.Radio71066_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID"    , R.array.Radio71066_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME"              , "Radio71066_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not save it again.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING"  , true);


        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it; if the menu is not built yet the request is deferred.
        startRefreshAnimation();
    }


    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio71066");
    }

    /**
     * Prefers this screen's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result  = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's, which may be the same
     * object, and persists the choice by name; a null or empty message shows no toast, as with the
     * menu entries.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service through its own method and on this playlist, then persists it the
     * same way as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the share text for a track. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", and a shareable item adds " " plus its URI. With no title
     * only the URI is used, or "" when that is empty too; the result is passed into the
     * listening_to string resource.
     */
    private String formatListeningTo(AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String  album   = item.album;
                String  artist  = item.artist;
                String  year    = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist  = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                result = title;
                // The parentheses appear only when at least one of album, artist and year is
                // present, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    result = result + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                         }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasArtist) {
                        result = result + artist;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (item.isShareable()) {
                    result = (result.length() > 0) ? result + " " : result;
                    result = result + item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "radio_event", the lower-cased type name with "_event" appended.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean  getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True whenever the service holds this very playlist, whether it plays, pauses or is stopped,
     * and false while either side is missing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // From Android M on, writing system settings such as the ringtone needs a grant the user
        // gives on a settings page; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is counted as telephony present; only a phone type of NONE
        // reports none.
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71066_activity_title);

        // The control bar's stub is replaced with the radio controls layout before the buttons are
        // looked up, since they live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout is expected to contain the recycler; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppNameResolver.resolveId(this);
        }

        // This local also becomes true when a lookup was pending, so an interrupted info request
        // counts as showing info when the load's max age is chosen below; the field keeps only the
        // saved flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreation after rotation does
        // not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrack = false;
        // The manager being idle means no earlier request is in flight, so this activity decides
        // now whether to ask it to load or to build the list itself.
        if (!Radio71066_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio71066_track_types,
                    R.array.Radio71066_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: when no info was showing, the max age is 60000 * 60 * 24 = 86,400,000
                // ms, one day; with info showing it is 0.
                loadPlaylistIfStale(showingTrackInfo ? 0 : (long) (60000 * 60 * 24));
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71066/radio_playlist_163255_130378_71066";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71066_track_files,
                        R.array.Radio71066_track_titles,
                        R.array.Radio71066_track_descriptions,
                        R.array.Radio71066_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // the rows appear immediately.
                playlist = resourceBuilder.build();
                updateRecyclerView();
            }
        } else {
            // After a recreation the saved flags already hold these values, so they are recomputed
            // only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71066_track_types,
                    R.array.Radio71066_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows its animation, deferred until the menu exists
            // if needed.
            if (Radio71066_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE starts the service if needed; this intent carries the
            // START action and the player type.
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, Radio71066.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no connection yet this does nothing; onServiceConnected repeats it once the service
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void  onStop() {
        super.onStop();

        if (playlistExpandable && !Radio71066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset only here, after a completed bind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cleared references make the setters look the views up again after the screen
        // restarts.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            // The progress chain and the blinker are stopped and the time view forced visible, so
            // it is not left hidden by a half-finished blink.
            currentTimeView.removeCallbacks(progressUpdater);
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null URL different from the one whose lookup last failed; a repeat of the
        // failed URL, or null, gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void  onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putSerializable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void  onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void  onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
   }

    @Override
    public void  onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null ) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, replacing whatever
                    // list it held, and starts at the playlist's current index or at 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio71066.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio71066");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio71066.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio71066.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying guarantees audioService is non-null here.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio71066.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    // Without the service only the selection moves, and the rows are redrawn to
                    // show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio71066.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio71066.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio71066.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle then switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:           setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK:     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); return;
                    case ALL_TRACKS:     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); return;
                    default: return;
                }
                return;
            }
        }
    }

    /**
     * Stores the request, then makes sure external storage may be written; without that permission
     * it shows a rationale or asks directly, using the menu group as the request code, and the
     * grant resumes in onRequestPermissionsResult. With the permission it starts the service at
     * once and clears the stored request.
     */
    private void setAsRingtoneOrSound(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
             if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Radio71066.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType); break;
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }

        switch (type) {
            case AUDIO_CONTEXT_MENU_SET_RINGTONE          : startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE); break;
            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND: startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND       : startSetRingtoneService(position, RingtoneManager.TYPE_ALARM); break;
            // Any type other than the three set-as groups does nothing but still clears the stored
            // request.
            default:
        }
        pendingRequestType  = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Explains why the system-settings page is needed and opens it for this package on
     * confirmation; on return onActivityResult, matching request code 50, re-runs the stored
     * request if the grant was given. Cancelling or declining clears the request.
     */
    private void showWriteSettingsRationale(int type, int position) {
        pendingRequestType  = type;
        pendingRequestTrack = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();  // Track index
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case AUDIO_CONTEXT_MENU_INFO: {
                // Get track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The track is parked in pendingItem before the dialog opens because
                        // onPrepareDialog for GET_TRACK_INFO reads it to start the lookup.
                        pendingItem = track;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SET_RINGTONE: {
                // Each set-as case re-checks its feature flag; with the flag off it does nothing.
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsRingtoneOrSound(AUDIO_CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        showWriteSettingsRationale(AUDIO_CONTEXT_MENU_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsRingtoneOrSound(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsRationale(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsRingtoneOrSound(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsRationale(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SHARE:  {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String shareText = formatListeningTo(item1);
                            // If the formatted text is empty, the app's name goes into the
                            // listening_to text instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio71066.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio71066.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Asks the cache to download a track and play it when done; the play request, carrying
            // index, playlist id, manager prefix, title and a PendingIntent to reload the playlist
            // from its file, is itself wrapped in a PendingIntent handed to the cache. Live
            // streams and non-downloadable tracks are ignored.
            case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two codes from IdGenerator.next() keep the play and load PendingIntents
                        // apart, because PendingIntents that differ only in extras count as the
                        // same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio71066_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71066_PlaylistManager.createLoadIntent(this, "Radio71066_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service connected it is called directly; otherwise
                            // the same request goes as a DOWNLOAD intent, which starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio71066");
                            return true;
                        }
                        // Shown when no PendingIntent could be obtained; the selection is still
                        // reported as handled.
                        Toast.makeText(Radio71066.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a download with no auto-play, directly or through a DOWNLOAD intent with
            // AUTOPLAY false when the cache service is not connected.
            case AUDIO_CONTEXT_MENU_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_STOP_CACHING: {
                // Cancelling a download needs the connected cache service; without it the
                // selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both entries take the same path as tapping the row.
            case AUDIO_CONTEXT_MENU_PLAY:
            case AUDIO_CONTEXT_MENU_LISTEN_CACHED: {
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio71066");
                break;
            }
            case AUDIO_CONTEXT_MENU_PAUSE:  {
                if (audioService != null && playlist != null) {
                    // Pause and stop are sent only for the track the service is on in this
                    // playlist, so a menu on another row cannot pause the current one.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio71066.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_STOP:  {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio71066.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the player when the entry is the service's current track in this playlist,
            // and in either case sets the track's saved progress in the cache to 0 when the cache
            // service is connected; the rows are redrawn only if something was reset.
            case AUDIO_CONTEXT_MENU_CLOBBER: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Update GUI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly or, without a connected cache service, through a
            // DELETE intent.
            case AUDIO_CONTEXT_MENU_FORGET_CACHED: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the running lookup, forgets the track and
                        // removes the dialog; without a running task nothing happens and the
                        // dialog stays managed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info,
                    null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog =
                    builder.setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int whichButton) {
                                    // Closing the dialog clears the flag so a later rotation does
                                    // not reopen it.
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
                result = dialog;

                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The info view is filled only while showingTrackInfo is set, which
                // onPrepareDialog's callers set right before showDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title falls back to the track_has_no_title text.
                            textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream status and description each show their
                        // heading, divider and text only when the value is non-empty, and hide all
                        // three otherwise.
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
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
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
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
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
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
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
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
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is restored in a post, after the view has laid
                                    // out its new text; scrolling earlier would be clamped against
                                    // the old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                // Chooses the lookup by kind of track: live streams query stream info unless the
                // URL is the one that last failed, assets read tags from the packaged file,
                // everything else reads remote metadata; every path ends by removing the spinner
                // on the main thread.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL that failed before skips the network call and shows the dialog
                        // with empty stream info right away.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ExpandListener streamListener = new StreamInfoTask.ExpandListener() {
                                @Override
                                public final void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(final String params, final int errorCode) {
                                    // The parameter is the failed stream URL; storing it makes
                                    // isNewBadHtml false for it on the next request.
                                    if (params instanceof String) {
                                        // Records the failed value so the next request for the
                                        // same stream skips the lookup.
                                        // onStreamInfo(StreamInfo.empty()) follows.
                                        lastBadHtml = params;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            // The task is stored before execute so the progress dialog's cancel
                            // listener can abort it.
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataListener remoteListener = new MetadataListener() {
                            @Override
                            public final void onMetadata(final TrackMetadata info) {
                                // Null metadata means the tags could not be read.
                                if (info == null) {
                                    // A null result is routed through the error path, so the
                                    // spinner is removed and the failure toast shown.
                                    onInfoError(null, null);
                                    return;
                                }
                                // Bookkeeping is cleared at once; the view work is posted to the
                                // main-thread handler because the callback's thread is not known
                                // here.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // A missing or empty title in the tags falls back to
                                            // the playlist's title for the track; the stream field
                                            // is blanked and the description always comes from the
                                            // playlist.
                                            trackTitle = info.title == null || info.title.length() == 0 ? item.title : info.title;
                                            trackArtist = info.artist;
                                            trackAlbum = info.album;
                                            trackYear = info.year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // Clears the lookup state and, on the main thread, removes the spinner
                            // and shows an error toast.
                            public final void onInfoError(final Exception e, final Object params) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Radio71066.this, R.string.error_getting_station_information, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the file name alone.
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which the catch below turns into a toast.
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            String message = getString(R.string.error_failed_to_read_asset_file, item.title);
                                            Toast.makeText(Radio71066.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // Leaves onPrepareDialog; the spinner removal has already been
                                // posted.
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});

                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so only an error toast
                    // is posted and the event logged; the spinner stays until the user cancels it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showToast(getString(R.string.error_getting_station_information));
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the dialog fields for a live stream. Example: station "Station" with song "Tune" gives
     * a title of "Station", two line separators and "Tune"; the status text lists online state,
     * listeners, peaks, maximum and bitrate, one per line. Without info the title is the
     * playlist's and the status is empty; artist, album and year are always cleared.
     */
    private void setStreamTrackInfo(final AudioItem item, final StreamInfo info) {
        String status;
        if (info != null && info != StreamInfo.empty()) {
            String lineDivider = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineDivider + lineDivider + info.getSongTitle() : item.title;
            status =
                getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)      + lineDivider +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineDivider +
                    getString(R.string.metadata_peak_listeners   , info.peakListeners)    + lineDivider +
                    getString(R.string.metadata_max_listeners    , info.maxListeners)     + lineDivider +
                    getString(R.string.metadata_bitrate          , info.bitrate);
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Lookup bookkeeping is cleared at once, and the dialog switch runs on the main thread through
     * the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // Checked after any failure has been recorded, so a URL that just failed is
                    // logged as invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // A local copy of the field keeps the checks below reading a single value.
        Playlist playlist = this.playlist;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries act only when a playlist exists; otherwise the base class
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio71066");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a track loaded in the service, the share text is built from its now-playing
                // text and the shareable URI of its current item; otherwise from this playlist's
                // current track; and if all that yields nothing, from the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    final String    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        shareText = (shareText.length() > 0) ? shareText + " " : shareText;
                        shareText = shareText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item = playlist.getCurrentItem();
                    shareText = formatListeningTo(item);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (isPlaylistPlaying() && audioService.hasTrack()) {
                    // Scrolls the list so the service's current track is the top row.
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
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
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores null or empty text and reuses the single Toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Puts this playlist in the manager's static slot and then asks the manager to save it to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.action.SAVE", null, this, Radio71066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71066_playlist.json");
        Radio71066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the SetRingtoneService outcome broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action    = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's player
     * state name and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Creates the adapter on the first call and later only repoints it at the current playlist,
     * then scrolls to the saved row. When the service is present it also consumes a launch or
     * first-track play request under the same rule as onServiceConnected.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71066));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist activePlaylist = audioService.getPlaylist();
                // A play request is honoured only while the service is stopped, or paused on a
                // different playlist.
                boolean playing = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(activePlaylist));
                if (playing) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingFirstTrack) {
                final Playlist activePlaylist = audioService.getPlaylist();
                boolean playing = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(activePlaylist));
                if (playing) {
                    playTrackAt(0);
                }
            } else {
                // No play request was pending, so there is no flag to clear.
                return;
            }
            pendingFirstTrack = false;
        }
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the saved playlist file; the max age in milliseconds travels
        // with it, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71066.PlaylistManager.action.LOAD", null, this, Radio71066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71066_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void startRefreshAnimation() {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu starts
        // it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71066_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale((long) (60000 * 60 * 24));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the screen loses focus, so updateRecyclerView can
        // scroll back to it.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object  onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with retained state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void stopRefreshAnimation() {
        // Also cancels a deferred start, so an animation requested before the menu existed never
        // begins.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 derives the colour from the toolbar theme's text colour; if the theme attribute is
     * missing, themeColor keeps its previous value. The dark variant is the theme's accent colour
     * derived from that value, and the play, pause and stop icons and the title and time texts are
     * tinted with themeColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeColorDark = themeColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView listText = (TextView) findViewById(R.id.track_title);
        if (listText != null) {
            listText.setTextColor(themeColor);
        }
        listText = (TextView) findViewById(R.id.time_current);
        if (listText != null) {
            listText.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setAsRingtoneOrSound(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_SET_RINGTONE:           if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND:        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType  = -1;
        pendingRequestTrack = -1;
    }
}
