/*
 * Shows a playlist of radio tracks, drives playback through a bound audio service, and keeps its
 * controls in step with that service's local broadcasts. On create it either builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand a saved JSON
 * copy. That result arrives later through a broadcast receiver, which installs the shared playlist
 * and syncs it into the audio service. Binding happens in onStart and unbinding in onStop, so most
 * actions first check that the service reference is non-null. A per-track context menu leads to
 * track info dialogs filled by background tasks, to setting a ringtone, notification or alarm
 * behind permission prompts, to sharing, and to cache download actions.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so rows and buttons all route into the methods below. Most state lives in
 * fields shared by the service callbacks, the broadcast receivers and the lifecycle methods.
 * Fields initialised to -1 use -1 to mean that nothing is pending or resolved.
 */
public class Radio71069 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabledByDefault;
    /**
     * Helper whose isReachable check, with the "material" key, answers isParentReachable; it is
     * created once in the static initializer.
     */
    private static MivorioActivity.ActivityHelper themeChecker;
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Set by audioConnection's onServiceConnected and cleared in onDestroy, so it is null until
     * the first bind completes; nearly every playback action checks it first and does nothing
     * while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service obtained through cacheConnection; the methods that use it fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, saved across recreation and reapplied
     * after the description is shown; every newly fetched item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. A null or empty value hides that section's heading,
     * divider and text together, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is in
     * flight. It is saved as "GettingTrackInfo", so onCreate treats the screen as showing track
     * info.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri compared against in isNewHtml; a live stream whose uri equals it gets an empty
     * StreamInfo instead of a network fetch. Being volatile, a write on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides between loading a saved JSON copy and building from resources, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available; whichever
     * of onServiceConnected and updatePlaylistView sees both first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created and whenever refresh is
     * removed from it. While it is null, indicator requests are remembered in progressPending
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh indicator was requested before the menu item existed, so
     * onCreateOptionsMenu can replay it; saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 should be showing; its OK button and cancel clear it. When
     * restored it makes the playlist load in onCreate pass a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; null while a load or expansion is still running, and replaced by
     * the manager's shared playlist when one arrives.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingCacheTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate resolves it through AppNameResolver; the share fallbacks pass it to
     * getAppName.
     */
    int defaultIconIndex;
    /**
     * Context menu type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission prompt. Both return to -1 once the request is answered, declined or cancelled.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;
    /**
     * Tint for the control icons and labels, replaced in applyToolbarColor; accentColor is derived
     * from it through the toolbar theme.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceStarting
     * marks a bind in progress, so onStart does not bind a second time before the connection
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Gate which entries the track context menu offers and whether onContextItemSelected acts on
     * them; ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareMenuEnabled;
    /**
     * Chooses, in onCreateOptionsMenu, between pinning the share action to the toolbar and
     * removing it.
     */
    private boolean shareActionVisible;
    /**
     * Next visibility the blink runnable will apply to the time label; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run there and may touch views and dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotationValue;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed once
     * by onServiceConnected or updatePlaylistView.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the blink runnable repeatedly while playback is paused. It is started on the Paused
     * state and stopped on the other states and in onStop.
     */
    private BlinkTimer blinkTimer;
    /**
     * Moves the seek bar and time label once a second while the service plays; it stops
     * rescheduling itself as soon as the service is no longer playing.
     */
    private Runnable progressUpdater;

    /**
     * Fixes the initial state: the -1 sentinels, streaming as the player type, both colours at one
     * starting value that applyToolbarColor replaces, and the callbacks that the rest of the class
     * binds or schedules.
     */
    public Radio71069() {
        this.defaultIconIndex = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotationValue = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be this app's ServiceBinder; the service is read through its
                // serviceRef, and the null checks below cover a get() that returns nothing.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // Resumes the blinking time label when the screen reconnects to a paused track of
                // its own playlist.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
                // Without a loaded playlist there is nothing to hand over or auto-play yet;
                // updatePlaylistView repeats the auto-play decision once the playlist arrives.
                if (playlist == null || audioService == null) {
                    return;
                }
                final Playlist playlist = audioService.getPlaylist();
                // An idle service receives this screen's playlist with auto-play off, so handing
                // it over does not start any sound.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio71069.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (Radio71069.this.playlist.isSameAs(playlist)) {
                    // When the service already plays the same playlist, the screen adopts the
                    // service's instance, so the list shows the service's current index and state.
                    // A different playlist belonging to another screen is left untouched.
                    Radio71069.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio71069.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Auto-play from the launch intent starts sound only when the service is stopped,
                // or paused on some other playlist; playing audio and a pause on this playlist are
                // kept. The request is cleared either way, so it fires at most once.
                if (Radio71069.this.autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !Radio71069.this.isPlayingThisPlaylist())) {
                        playTrack(Radio71069.this.autoPlayTrack);
                    }
                    Radio71069.this.autoPlayTrack = -1;
                    Radio71069.this.autoPlayPending = false;
                }
                else if (Radio71069.this.autoPlayPending) {
                    playTrack(0);
                    Radio71069.this.autoPlayPending = false;
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService keeps its last value.
                Radio71069.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // Points the cache service at the shared cache file first, then merges in the
                // records saved under this screen's own file name.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio71069_cache.dat");
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                pendingCacheTask = null;
            }
        };
        // Each tick applies blinkVisible and then flips it, so the label alternates between hidden
        // and shown. With blinkVisible false, the first tick hides the label and the next one
        // shows it.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // INVISIBLE keeps its space, so the time label blinks without the row
                    // changing size.
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // A null service ends the chain without rescheduling.
                if (Radio71069.this.audioService != null) {
                    if (Radio71069.this.seekBar != null) {
                        final int position = Radio71069.this.audioService.getPosition();
                        // A position of -1 means the service has none, and the label then reads
                        // 0:00.
                        if (position != -1) {
                            Radio71069.this.seekBar.setProgress(position);
                            Radio71069.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio71069.this.seekBar.setProgress(position);
                            Radio71069.this.setTimeText("0:00");
                        }
                        // Only a playing service keeps the once-a-second loop alive;
                        // refreshPlaybackUi starts it again later.
                        if (Radio71069.this.audioService.isPlaying()) {
                            Radio71069.this.seekBar.postDelayed(Radio71069.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Radio71069.this.audioService.getPosition();
                        if (position != -1) {
                            Radio71069.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio71069.this.setTimeText("0:00");
                        }
                        if (Radio71069.this.audioService.isPlaying()) {
                            Radio71069.this.timeCurrentView.postDelayed(Radio71069.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title followed by the non-empty artist, album and
     * year in brackets, then the uri when the item is shareable, all wrapped in the listening_to
     * string. Example: title "Song", empty artist, album "Live" and year "1999" give "Song (Live,
     * 1999)".
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String detail1 = audioItem.artist;
                final String detail2 = audioItem.album;
                final String detail3 = audioItem.year;
                final boolean b = detail1 != null && detail1.length() > 0;
                final boolean b2 = detail2 != null && detail2.length() > 0;
                final boolean b3 = detail3 != null && detail3.length() > 0;
                String text;
                // The bracket opens only when at least one detail exists, and the commas come from
                // the nested checks, so no leading or doubled comma appears.
                if (b || b2 || b3) {
                    text = title + " (";
                    if (b) {
                        text += detail1;
                        if (b2) {
                            text = text + ", " + detail2;
                        }
                        if (b3) {
                            text = text + ", " + detail3;
                        }
                    }
                    else if (b2) {
                        text += detail2;
                        if (b3) {
                            text = text + ", " + detail3;
                        }
                    }
                    else if (b3) {
                        text += detail3;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                s = text;
                // A shareable item gets its uri appended after a single space.
                if (audioItem.isShareable()) {
                    s = text;
                    if (text.length() > 0) {
                        s = text + " ";
                    }
                    s += audioItem.uri;
                }
            }
            else {
                // Without a title the uri alone is used, or an empty string when it is missing; a
                // null item also ends with the empty string, which is still wrapped in
                // listening_to.
                s = "";
                if (audioItem.uri != null) {
                    s = "";
                    if (audioItem.uri.length() > 0) {
                        s = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { s });
    }

    /**
     * Second step of setting a sound: records the request, then checks the storage write
     * permission. When it is granted, the sound is set at once. Otherwise the permission is
     * requested, optionally after a rationale dialog, and onRequestPermissionsResult finishes the
     * job with the stored track index.
     */
    private void applyWithPermission(final int n, final int n2) {
        this.pendingRequestType = n;
        this.pendingTrackIndex = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, a rationale dialog comes first; OK asks for the
            // permission and any other answer drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // The type code doubles as the request code, so
                        // onRequestPermissionsResult knows which sound to set.
                        switch (n) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio71069.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio71069.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio71069.this.pendingRequestType = -1;
                                Radio71069.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio71069.this.pendingRequestType = -1;
                        Radio71069.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The type code is the request code, matched by cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            }
        }
        else {
            // Maps the menu type to a sound kind: 1 stays 1 (ringtone), 2 stays 2 (notification)
            // and 3 becomes 4 (alarm), which are the codes getRingtoneTypeName accepts. Any other
            // type sets nothing.
            switch (n) {
                case 1: {
                    this.setRingtone(n2, 1);
                    break;
                }
                case 3: {
                    this.setRingtone(n2, 4);
                    break;
                }
                case 2: {
                    this.setRingtone(n2, 2);
                    break;
                }
            }
            // Clearing here means a later permission result cannot reuse a request that has
            // already been served.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing the max age through
     * unchanged. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.action.LOAD", null, this, Radio71069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71069_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Receives a live stream's StreamInfo and shows it. The task and item fields are cleared on
     * the calling thread, while all dialog work is posted to the handler so it runs on the
     * activity's thread.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it discards the progress dialog, so
                    // a later request builds a fresh one.
                    Radio71069.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The empty StreamInfo, used when no fetch is made, yields just the station
                    // title and no stream section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        String description;
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A song title is placed after a blank line. Example: title "Station"
                            // and song "Tune" give "Station", an empty line, then "Tune".
                            description = trackInfoItem.title + property + property + streamInfo.getSongTitle();
                        }
                        else {
                            description = trackInfoItem.title;
                        }
                        Radio71069.this.trackInfoTitle = description;
                        String onlineStatusText;
                        if (streamInfo.online != 0) {
                            onlineStatusText = Radio71069.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatusText = Radio71069.this.getString(R.string.metadata_status_offline);
                        }
                        // Writes one line each for online status, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = new StringBuilder().append(onlineStatusText).append(property).append(Radio71069.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners })).append(property).append(Radio71069.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners })).append(property).append(Radio71069.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners })).append(property).append(Radio71069.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate })).toString();
                    }
                    else {
                        Radio71069.this.trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    Radio71069.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // sections.
                    Radio71069.this.trackInfoArtist = "";
                    Radio71069.this.trackInfoAlbum = "";
                    Radio71069.this.trackInfoYear = "";
                    Radio71069.this.trackInfoDescription = trackInfoItem.description;
                    Radio71069.this.trackInfoScrollY = 0;
                    Radio71069.this.showingTrackInfo = true;
                    Radio71069.this.showDialog(2);
                    String s;
                    // The analytics label records whether the uri passed isNewHtml.
                    if (Radio71069.this.isNewHtml(trackInfoItem.uri)) {
                        s = "Valid 7.html";
                    }
                    else {
                        s = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", s);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the screen's playlist and the service's, which may be
     * different objects, then persists it under PLAYLIST_MODE. A null or empty message suppresses
     * the toast, which the options menu relies on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, except that the service takes the mode through
     * setRepeatMode; the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * cancelling gets its own listener.
     */
    private void showDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is playing this screen's playlist;
     * otherwise play is shown. Only one of the two buttons takes space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Holds 1 when pause should show and 0 otherwise; it is a flag, not a View visibility
        // constant.
        int visibility;
        if (playing && this.isPlayingThisPlaylist()) {
            visibility = 1;
        }
        else {
            visibility = 0;
        }
        // The buttons are looked up lazily and cached, so this works both before and after
        // onCreate wires them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visibility != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visibility != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cached location exists on
     * disk; an unbound service reports false.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * A null uri counts as not new, which sends a live stream to the empty StreamInfo path.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. The request is
     * stored, then a dialog offers the system settings page for this package; onActivityResult
     * with code 50 resumes at applyWithPermission.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request code 50 is the one onActivityResult checks.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        Radio71069.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio71069.this.pendingRequestType = -1;
                        Radio71069.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Radio71069.this.pendingRequestType = -1;
                Radio71069.this.pendingTrackIndex = -1;
            }
        });
    }

    /** Makes the service's playlist follow the given one, keeping the current track where possible. */
    private void syncServicePlaylist(final Playlist playlist) {
        // Nothing happens without a bound service and an incoming playlist.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the one this screen holds but is the same
                // playlist as the incoming one, the current track is carried over. The service's
                // index is kept if its item is still the service's current item. Otherwise the
                // current item is searched for in the new playlist, first by identity and then by
                // uri.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A service playing an unrelated playlist is left alone; returning here
                        // skips setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's index 4 no longer holds its current item, and
                            // the item is found at 6 in the new playlist, so 6 becomes current. A
                            // failed search leaves -1, which isValidIndex rejects.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list can show it. A service with no playlist
                // skips this and simply receives the new one.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the text colour of the theme's toolbar style; when the theme has
     * none, primaryColor keeps its previous value. The accent is then derived from the same style,
     * falling back to the primary colour. The primary colour tints play, pause, stop and both text
     * labels.
     */
    private void applyToolbarColor(int n) {
        if (n == -1) {
            final int resolveThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resolveThemeAttr));
                this.primaryColor = n;
            }
        }
        else {
            this.primaryColor = n;
        }
        this.accentColor = this.primaryColor;
        final int resolveThemeAttr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolveThemeAttr2 != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resolveThemeAttr2), this.primaryColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    static {
        // Shared by every instance; isParentReachable is its only use here.
        Radio71069.themeChecker = new MivorioActivity.ActivityHelper();
        Radio71069.enabledByDefault = true;
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for a ringtone, that
     * the device has phone service; the first failure shows a toast. n2 must be 1, 2 or 4, because
     * getRingtoneTypeName throws for anything else.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService does the work and reports through the RINGTONE_SET or
                        // ERROR broadcasts that SetRingtoneReceiver is registered for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the label on first use; onStop keeps this reference, unlike the title view and the
     * seek bar.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index current, then plays it through the service with the screen's playlist and
     * auto-play off. It needs recyclerView from onCreate. When the adapter has no item at that
     * index, or no service is bound, only the playlist's current index changes.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        AudioItem audioItem;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action and target class come from the service itself, and the track index
            // travels as an extra.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi show the new track's text,
            // because it sets the title only when that view is null.
            this.trackTitleView = null;
            // An unbound screen binds again with the same intent, and onServiceConnected then
            // refreshes the controls.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Remembers the text even when the title view is absent, so it survives in the saved state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Maps sound kinds 1, 2 and 4 to the ringtone, notification and alarm names; any other kind
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A device with no TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE marks a device without a voice radio.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts a fresh expansion from the resource arrays. An empty shell playlist with the screen's
     * name, id and shuffle mode, and repeat forced off, is handed to the manager through
     * setSharedPlaylist. Then EXPAND is sent with the four array ids, the file name and a
     * save-after flag. The result arrives as PLAYLIST_EXPANDED, and the refresh indicator runs
     * until then.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71069_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71069/radio_playlist_163255_130378_71069";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        final Playlist build = playlistBuilder.build();
        Radio71069_PlaylistManager.setSharedPlaylist(build);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71069_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71069_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71069_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71069_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71069_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshState();
    }

    /**
     * Puts this.playlist into the list, creating the adapter once and rebinding it afterwards, and
     * scrolls to the saved "listIndex". It then runs the same one-shot auto-play decision as
     * onServiceConnected, because the playlist and the service connection can arrive in either
     * order.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71069);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else {
            final PlaylistAdapter playlistAdapter2 = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter2 != null) {
                playlistAdapter2.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // Auto-play waits for both a playlist and a service.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Starts sound only if the service is stopped, or paused on a different playlist.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                this.playTrack(0);
            }
        }
        // Cleared whether or not a track was started, so auto-play happens at most once.
        this.autoPlayPending = false;
    }

    /**
     * Preferences file shared by name; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode by precedence: the screen's playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = null) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the player state
     * and current track when a playlist exists. Nothing is saved before onCreate sets the layout
     * manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when a bound service plays a playlist that isSameAs this screen's; the controls and the
     * audio receiver act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * With the menu item present, the indicator starts now; otherwise the request is parked in
     * progressPending for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        boolean progressPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
        this.progressPending = progressPending;
    }

    /**
     * Also clears the parked request, so a later menu creation does not restart the indicator.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Brings the controls in line with the service, but only when it plays this screen's playlist.
     * The time shows the current position or 0:00, the one-second updater is restarted, and play
     * or pause is shown.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is filled only when no title view is cached yet; playTrack clears that
                // cache to force it.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a single updater chain even when this runs
                    // repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through the shared slot and asks it to save to the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.action.SAVE", null, this, Radio71069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71069_playlist.json");
        Radio71069_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onTrackClick(final int n) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Radio71069.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71069");
    }

    /**
     * Builds the track menu: the group id names the action and the item id carries the track
     * index, which onContextItemSelected reads back. Nothing is added for an invalid index, and
     * the track info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info, handled in the inner switch of onContextItemSelected.
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 3 are ringtone, notification and alarm, and group 4 is share; the
            // ringtone entry also needs phone service.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a track menu choice by group id, using the item id as the track index. Groups 1
     * to 4 are handled in the outer switch, and any other group falls to an inner switch for track
     * info and the cache and playback groups. Every handled group returns true, even when a check
     * stopped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    case 6: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item == null) {
                                break;
                            }
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // trackInfoItem to start the fetch.
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    // Download, then play: builds a play intent for this track and playlist, wraps
                    // it and a playlist load intent as PendingIntents, and passes the play one to
                    // the cache download as its auto-play intent. Each PendingIntent gets its own
                    // IdGenerator request code, so the system does not merge the two.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            // Only downloadable, non-live items are downloaded.
                            if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                                break;
                            }
                            final int next = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;

                            final Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio71069_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that loads this
                            // screen's playlist file.
                            final Intent createLoadIntent = Radio71069_PlaylistManager.createLoadIntent(this, "Radio71069_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, next, intent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same download is sent to AudioCacheService as an intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    final Intent intent2 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                                    intent2.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(intent2);
                                }
                                Radio71069.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71069");
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        break;
                    }
                    // Queues a download without auto-play, under the same downloadable and
                    // non-live rule.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(item.uri);
                                    break;
                                }
                                final Intent intent2 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                                this.startService(intent2);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Cancelling needs a bound cache service; without one nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        Radio71069.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71069");
                        return true;
                    }
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    case 16: {
                        if (this.audioService != null && this.playlist != null) {
                            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (sameAs && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null) {
                            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (sameAs && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Resets the track's saved progress to 0; if it is the current track of this
                    // playlist, the player is reset as well. The list is redrawn only when
                    // something changed, which needs either that match or a bound cache service.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean b2 = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPlayer();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                b2 = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                b2 = true;
                            }
                            if (b2) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Deletes the cached copy through the bound service or, when unbound, through
                    // a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item == null) {
                                break;
                            }
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent2 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                            this.startService(intent2);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Setting a sound runs in up to three steps: write-settings access
            // (requestWriteSettingsPermission and onActivityResult), then storage permission
            // (applyWithPermission and onRequestPermissionsResult), then setRingtone. Disabled
            // types are ignored.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the chosen track as plain text; a missing playlist or item shows a toast
            // instead of sharing.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent3 = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = this.getNowPlayingText(item);
                            // An empty share text falls back to listening_to with the app's name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.defaultIconIndex) });
                            }
                            final Intent intent4 = new Intent("android.intent.action.SEND");
                            intent4.setType("text/plain");
                            intent4.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            intent3 = intent4;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent3 != null) {
                        this.startActivity(intent3);
                        break;
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio71069.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // Handles the result of the settings page opened by requestWriteSettingsPermission. The
        // result code is not consulted; access is checked again, and the pending request either
        // resumes at the storage permission step or is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.applyWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service. Previous and next
     * use the service when it plays this playlist; otherwise they move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this screen's playlist to the service, then starts at the playlist's
                // current index, or at 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                int tracks;
                if (this.playlist != null) {
                    tracks = this.playlist.getCurrentIndex();
                }
                else {
                    tracks = 0;
                }
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", tracks);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio71069.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71069");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Moving the local cursor only changes which row is current; no sound starts.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
            // counts as OFF, so a tap sets ONE_TRACK in the service.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                default: {
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets up the screen in order: controls stub, buttons, list, restored state, auto-play from
     * the intent, then the playlist. The playlist is built directly from resources when it needs
     * no expansion. Otherwise it comes from the manager and appears later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio71069_activity_title);
        // The controls layout is swapped into the stub before the buttons are looked up, since the
        // buttons live in it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is required; later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultIconIndex == -1) {
            this.defaultIconIndex = AppNameResolver.resolveId(this);
        }
        boolean showingTrackInfo = false;
        // A saved "GettingTrackInfo" item means a fetch was running, so the screen counts as
        // showing track info and the playlist load below passes a max age of 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getSerializable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title text is reapplied at once.
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Auto-play is read only on a fresh start and not when restoring, so a rotation does not
        // replay the track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent. Only the
        // flags are set, and only on a fresh start; a running expansion also shows the indicator.
        if (Radio71069_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71069_track_types, R.array.Radio71069_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio71069_PlaylistManager.isExpanding(this)) {
                this.updateRefreshState();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71069_track_types, R.array.Radio71069_track_files);
            // An expandable playlist loads the saved copy with a max age of 86400000 ms, or 0 when
            // track info is being restored.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                final long max_AGE_FOR_REFRESH = 86400000L; //24 hours
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? max_AGE_FOR_REFRESH : 0L);
            }
            else {
                // A fixed playlist is built from the four resource arrays and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71069/radio_playlist_163255_130378_71069";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio71069_track_files, R.array.Radio71069_track_titles, R.array.Radio71069_track_descriptions, R.array.Radio71069_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.updatePlaylistView();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationValue = defaultDisplay.getRotation();
        }
        // -1 takes the tint from the theme; onToolbarSwatchReady may apply another colour later.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, and 3 is the progress dialog shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Closing the dialog clears showingTrackInfo, so it is not restored after
                        // recreation.
                        Radio71069.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio71069.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item;
                        // when no task is stored, nothing happens.
                        if (Radio71069.this.trackInfoTask != null) {
                            Radio71069.this.trackInfoTask.cancel(true);
                            Radio71069.this.trackInfoTask = null;
                            Radio71069.this.trackInfoItem = null;
                            Radio71069.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * The share action is either pinned to the toolbar or removed.
     * Refresh exists only when refreshNeeded is set, and a pending indicator request is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // An indicator requested before the menu existed is applied now.
            if (this.progressPending) {
                this.updateRefreshState();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the item and service references before the base class
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls the service's current track to the top of the list; when no track from this
            // playlist is loaded, a toast says there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Saves the list position first, so the redrawn list can return to it through
            // "listIndex", then starts the expansion.
            case R.id.refresh: {
                this.savePlaylistState();
                this.refreshPlaylist();
                Radio71069.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71069");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat choices need a playlist; without one the item is passed to the base
            // class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // The share text prefers the service's now-playing text, unless it is the no_track
            // string, and appends the current item's uri when that item is shareable. Without a
            // track it uses the local playlist's current item, and an empty result falls back to
            // the app name. Example: now-playing "Tune" with a shareable uri gives
            // listening_to("Tune"), a space and the uri.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText2;
                if ((nowPlayingText2 = nowPlayingText).length() == 0) {
                    nowPlayingText2 = this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.defaultIconIndex) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText2);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices are applied here and then still passed to the base class, since
            // handled stays false.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to the base class; the result is true if either side handled the
        // item.
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2 it writes the stored texts and
     * hides each section whose text is empty. For 3 it starts the fetch that later replaces dialog
     * 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text are shown or hidden together; the same
                // pattern repeats for album, year, stream info and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its new text,
                        // restoring trackInfoScrollY after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio71069.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (n == 3) {
            // Picks the fetch by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask, and everything else uses RemoteInfoTask. The metadata paths and the
            // stream path both end in dialog 2 through the handler.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri fails isNewHtml skips the network and gets an empty
                    // StreamInfo, which shows just its title.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo streamInfo) {
                                Radio71069.this.showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(final String html, final int errorCode) {
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                final MetadataListener metadataListener = new MetadataListener() {
                    @Override
                    public void onMetadata(final TrackMetadata metadata) {
                        // Null metadata (tags not read) leaves title, album, artist and year blank.
                        final String title = metadata != null ? metadata.title : "";
                        final String album = metadata != null ? metadata.album : "";
                        final String artist = metadata != null ? metadata.artist : "";
                        final String year = metadata != null ? metadata.year : "";
                        // These fields are cleared on the callback's thread before the dialog work
                        // is posted.
                        Radio71069.this.trackInfoTask = null;
                        Radio71069.this.trackInfoItem = null;
                        if (Radio71069.this.handler != null) {
                            Radio71069.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio71069.this.removeDialog(3);
                                    // A tag title wins; without one the item's own title is used.
                                    Radio71069.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio71069.this.trackInfoAlbum = album;
                                    Radio71069.this.trackInfoArtist = artist;
                                    Radio71069.this.trackInfoYear = year;
                                    Radio71069.this.trackInfoShoutcast = "";
                                    Radio71069.this.trackInfoDescription = item.description;
                                    Radio71069.this.trackInfoScrollY = 0;
                                    Radio71069.this.showingTrackInfo = true;
                                    Radio71069.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the uri. Example: folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses
                        // the uri as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows the item's own
                        // title and description, with the tag sections empty.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio71069.this.removeDialog(3);
                                    Radio71069.this.trackInfoTitle = item.title;
                                    Radio71069.this.trackInfoShoutcast = "";
                                    Radio71069.this.trackInfoArtist = "";
                                    Radio71069.this.trackInfoAlbum = "";
                                    Radio71069.this.trackInfoYear = "";
                                    Radio71069.this.trackInfoDescription = item.description;
                                    Radio71069.this.trackInfoScrollY = 0;
                                    Radio71069.this.showingTrackInfo = true;
                                    Radio71069.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask urlMetadataTask = new RemoteInfoTask(metadataListener);
                this.trackInfoTask = urlMetadataTask;
                urlMetadataTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed and the failure is recorded in
            // analytics.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio71069.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes applyWithPermission: codes 1, 2 and 3 map to sound kinds 1, 2 and 4, and the sound
     * is set only when the first result is a grant. Other codes go to the base class, and the
     * pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and reads the manager's
     * saved status. EXPANDED reruns the expansion, SAVED reloads the file with a max age of
     * 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio71069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long max_AGE_FOR_REFRESH = 86400000L; //24 hours
                this.loadPlaylist(max_AGE_FOR_REFRESH);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the menu flags under the keys that onCreate reads back; the
     * scroll offset is taken from the live view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putSerializable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service unless it is already bound or binding, then registers the three
     * local receivers. Each receiver is created only when its field is null, and onStop
     * unregisters it and nulls the field, so each start registers it once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // bindService delivers this intent to the service's onBind rather than onStartCommand.
            final Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes the controls in case the service is already bound.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
     * the cache task, unbinds, unregisters the receivers and stops the timers. The title and seek
     * bar references are dropped, so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio71069_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.timeCurrentView != null) {
            // The updater and the blinking stop, and the label is left visible rather than hidden
            // mid-blink.
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background alone. The second value goes to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but ignores every broadcast while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio71069.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState; valueOf throws on anything else,
                // including null.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Stopped resets the seek bar, time and buttons, stops the blinking, and
                    // blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (Radio71069.this.seekBar == null) {
                            Radio71069.this.seekBar = (SeekBar) Radio71069.this.findViewById(R.id.seekbar);
                        }
                        if (Radio71069.this.seekBar != null) {
                            Radio71069.this.seekBar.setProgress(0);
                        }
                        Radio71069.this.setTimeText("0:00");
                        Radio71069.this.updatePlayPauseButtons(false);
                        if (Radio71069.this.blinkTimer != null && Radio71069.this.timeCurrentView != null) {
                            Radio71069.this.blinkTimer.stop();
                            Radio71069.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio71069.this.statusText != null && !Radio71069.this.statusText.equals(Radio71069.this.getString(R.string.no_track))) {
                            Radio71069.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new track's title and the pause button before sound
                    // starts, and resets the position.
                    case Preparing: {
                        if (Radio71069.this.audioService != null) {
                            Radio71069.this.setTrackTitle(Radio71069.this.audioService.getNowPlayingText());
                        }
                        Radio71069.this.updatePlayPauseButtons(true);
                        if (Radio71069.this.blinkTimer != null && Radio71069.this.timeCurrentView != null) {
                            Radio71069.this.blinkTimer.stop();
                            Radio71069.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio71069.this.seekBar != null) {
                            Radio71069.this.seekBar.setProgress(0);
                        }
                        Radio71069.this.setTimeText("0:00");
                        break;
                    }
                    // Playing restarts the one-second updater through refreshPlaybackUi and ends
                    // any blinking.
                    case Playing: {
                        Radio71069.this.refreshPlaybackUi();
                        Radio71069.this.updatePlayPauseButtons(true);
                        if (Radio71069.this.blinkTimer != null && Radio71069.this.timeCurrentView != null) {
                            Radio71069.this.blinkTimer.stop();
                            Radio71069.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        Radio71069.this.updatePlayPauseButtons(false);
                        if (Radio71069.this.blinkTimer != null) {
                            Radio71069.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, so the rows reflect the new state.
                final RecyclerView.Adapter adapter = Radio71069.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (Radio71069.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    Radio71069.this.seekBar.setProgress(intExtra2);
                    Radio71069.this.setTimeText(TimeFormatter.format(intExtra2));
                }
                else {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    Radio71069.this.setTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string;
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped becomes an empty title, unless the title already reads no_track.
                if ((string = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT")) != null && string.length() != 0) {
                    if (Radio71069.this.audioService != null && Radio71069.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71069.this.statusText != null && !Radio71069.this.statusText.equals(Radio71069.this.getString(R.string.no_track))) {
                        string = "";
                    }
                }
                else {
                    string = Radio71069.this.getString(R.string.no_track);
                }
                Radio71069.this.setTrackTitle(string);
            }
            else {
                if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // Errors show their message in the title line.
                if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Radio71069.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Background check that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the service is playing. It returns whether any record changed,
     * and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio71069 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(final Void... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and the status updates for the current track below also require
                    // sameAs.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on every item, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded keeps that mark only on Wi-Fi with
                                // the cached file present.
                                if (cacheItem.downloaded) {
                                    if (!(wifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the mark regains the mark under
                                    // the same condition, or otherwise drops back to NONE.
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when downloading is allowed and
                                // the item is downloadable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one becomes STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (sameAs && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded marks are reconciled, using
                    // the same rules.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size2 && !this.isCancelled(); i++) {
                        final AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (this.activity.audioCacheService.isTracked(url2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (wifi && this.activity.cachedFileExists(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.cachedFileExists(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Installs playlists produced by the playlist manager service and keeps the refresh indicator
     * in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldBeThisPlaylist = false;
                // Checked against the old playlist before it is replaced: the service should take
                // the new one if it has none or already plays the same playlist.
                if (Radio71069.this.audioService != null && (Radio71069.this.audioService.getPlaylist() == null || Radio71069.this.audioService.getPlaylist().isSameAs(Radio71069.this.playlist))) {
                    shouldBeThisPlaylist = true;
                }
                // Repeat is forced OFF, and shuffle is read before the playlist is replaced, so it
                // keeps the previous playlist's or the service's mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio71069.this.getPlaylistMode();
                final Playlist sharedPlaylist = Radio71069_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio71069.this.playlist = sharedPlaylist;
                    Radio71069.this.playlist.repeatMode = repeatMode;
                    Radio71069.this.playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist carries the current track across before the list is
                    // redrawn and the playlist saved.
                    Radio71069.this.syncServicePlaylist(Radio71069.this.playlist);
                    Radio71069.this.updatePlaylistView();
                    Radio71069.this.savePlaylist();
                    if (shouldBeThisPlaylist) {
                        Radio71069.this.audioService.setPlaylist(Radio71069.this.playlist);
                        Radio71069.this.audioService.playerType = 3;
                    }
                    Radio71069.this.refreshPlaybackUi();
                    if (Radio71069.this.audioService != null && Radio71069.this.isPlayingThisPlaylist() && Radio71069.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio71069.this.blinkTimer != null) {
                        Radio71069.this.blinkTimer.start();
                    }
                }
            }
            else {
                // With no saved copy to load, the playlist is expanded from resources instead.
                if ("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio71069.this.refreshPlaylist();
                    return;
                }
                // Installs the playlist as for LOADED but does not save it here, since
                // refreshPlaylist's request asks the manager to save after expanding. The
                // indicator stops even when no playlist arrived.
                if ("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean shouldBeThisPlaylist = false;
                    if (Radio71069.this.audioService != null && (Radio71069.this.audioService.getPlaylist() == null || Radio71069.this.audioService.getPlaylist().isSameAs(Radio71069.this.playlist))) {
                        shouldBeThisPlaylist = true;
                    }
                    final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode playlistMode2 = Radio71069.this.getPlaylistMode();
                    final Playlist sharedPlaylist2 = Radio71069_PlaylistManager.getSharedPlaylist();
                    if (sharedPlaylist2 != null) {
                        Radio71069.this.playlist = sharedPlaylist2;
                        Radio71069.this.playlist.repeatMode = repeatMode2;
                        Radio71069.this.playlist.shuffleMode = playlistMode2;
                        Radio71069.this.syncServicePlaylist(Radio71069.this.playlist);
                        Radio71069.this.updatePlaylistView();
                        if (shouldBeThisPlaylist) {
                            Radio71069.this.audioService.setPlaylist(Radio71069.this.playlist);
                            Radio71069.this.audioService.playerType = 3;
                        }
                    }
                    Radio71069.this.stopRefreshAnimation();
                }
                else {
                    if ("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }
                    if ("com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                        if (stringExtra != null) {
                            // The status extra must name a PlaylistStatus. Only an expansion error
                            // changes anything here, by stopping the indicator.
                            switch (PlaylistStatus.valueOf(stringExtra)) {
                                case ERROR_EXPANDING:
                                    Radio71069.this.stopRefreshAnimation();
                                    return;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                    break;
                                default:
                                    return;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
