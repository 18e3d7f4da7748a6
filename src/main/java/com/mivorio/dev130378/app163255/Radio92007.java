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

public class Radio92007 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    
    // Parent screen
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Background colour for the music controls bar, taken from the toolbar swatch whenever the
     * swatch colour is not -1.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string when playback stops.
     */
    private String statusText;
    
    // Playback service
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager. onStart registers only
     * when it is null, and onStop unregisters and nulls it, so each start after a stop registers
     * once and never twice.
     */
    private AudioServiceReceiver audioReceiver;
    
    // Audio cache service
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the context-menu download, queue and delete
     * actions fall back to startService intents aimed at AudioCacheService, and cancel-download is
     * skipped.
     */
    private AudioCacheService cacheService;
    
    // Ringtone setter service
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Playlist manager service
    private PlaylistManagerReceiver playlistReceiver;
    
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheCheckTask;
    
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is read from the view in
     * onSaveInstanceState, restored in onCreate, reset to 0 for each newly fetched track, and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. onPrepareDialog hides the heading, rule and text
     * of any section whose string is null or empty, and all of them travel through the saved
     * instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), read by onPrepareDialog to start the fetch, cleared when results arrive or
     * the fetch is cancelled, and saved as GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch for pendingItem. It is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Compared with an item URI by isNewBadHtml. A live stream whose URI equals it gets an empty
     * info dialog at once instead of a fetch. Restored from LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case onRestart reloads or re-expands and onStop saves the playlist file.
     */
    private boolean playlistExpandable;
        
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. Whichever of the
     * connection callback and refreshTrackList sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded is set. Expanding its action view is how
     * refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible. Its OK button and cancel clear it, and it
     * is saved so a recreated activity can restore the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It may be the same object the service holds, because the
     * connection callback adopts the service's copy when isSameAs matches, or a separate one; that
     * is why mode changes are written to both.
     */
    private Playlist playlist;
    private TrackInfoTask pendingPlaylistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name used in share text, -1 until onCreate resolves it.
     */
    int appNameRes;
    
    /**
     * Kind of sound being set while a permission flow is open: 1 ringtone, 2 notification, 3
     * alarm, matching the context-menu groups and the permission request codes. -1 means no flow
     * is open.
     */
    private int pendingRequestCode;
    /**
     * Playlist index of the track to set, carried alongside pendingRequestCode; -1 when idle.
     */
    private int pendingRequestType;
    
    private PlayerType playerMode;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarTheme
     * recomputes it.
     */
    private int accentColor;
    private int accentColorAlt;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested marks a bindService
     * already issued, so onStart and playTrack do not bind a second time before the callback
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These four flags decide which context-menu entries appear and which selections are acted on;
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Visibility to apply on the next blink tick: true shows the time, false hides it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity. It is used to run dialog changes from fetch callbacks.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int screenRotation;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none. It is
     * read only on a fresh start and consumed once, whether or not it actually starts playback.
     */
    private int autoPlayTrack;

    private ServiceConnection playbackConnection;
    /**
     * Connection for AudioCacheService. On connect it selects audio_cache.dat on the service and
     * then merges Radio92007_cache.dat into it.
     */
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkController;
    private Runnable progressRunnable;
    
    /**
     * Sets the initial sentinels, where -1 means none, and builds the service connections and
     * runnables that capture this activity.
     */
    public Radio92007() {
        this.appNameRes = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.accentColorAlt = this.accentColor;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.screenRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to this app's ServiceBinder and the service is read through
                // its serviceRef, so a binder of any other type would throw ClassCastException.
                Radio92007.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio92007.this.serviceBound = true;
                Radio92007.this.updatePlaybackUi();
                // If this playlist is paused in the service, the blinking time display resumes on
                // reconnect.
                if (Radio92007.this.audioService != null && Radio92007.this.isPlaylistPlaying() && Radio92007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio92007.this.startBlinking();
                }
                // Reconciles the two playlists. An equal non-empty playlist in the service
                // replaces the screen's, so both share one current index and player state. An
                // empty or missing one is replaced by the screen's. A different non-empty one is
                // left alone.
                if (Radio92007.this.playlist != null && Radio92007.this.audioService != null) {
                    final Playlist playlist = Radio92007.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio92007.this.playlist.isSameAs(playlist)) {
                            Radio92007.this.playlist = playlist;
                            Radio92007.this.audioService.playerType = 3;
                            Radio92007.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio92007.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Radio92007.this.audioService.setPlaylist(Radio92007.this.playlist);
                        Radio92007.this.audioService.playerType = 3;
                        Radio92007.this.audioService.setAutoPlay(false);
                    }
                    // Autoplay from the launching intent takes priority over autoPlayPending. It
                    // starts only if the service is stopped, or paused on some other playlist, so
                    // a track already playing or paused here is not restarted. Both flags are
                    // cleared either way.
                    if (Radio92007.this.autoPlayTrack >= 0) {
                        if (Radio92007.this.audioService.isStopped()
                                || (Radio92007.this.audioService.isPaused() && !Radio92007.this.isPlaylistPlaying())) {
                            Radio92007.this.playTrack(Radio92007.this.autoPlayTrack);
                        }
                        Radio92007.this.autoPlayTrack = -1;
                        Radio92007.this.autoPlayPending = false;
                        return;
                    }
                    // Otherwise a pending request starts the first track.
                    if (Radio92007.this.autoPlayPending) {
                        Radio92007.this.playTrack(0);
                        Radio92007.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // audioService is kept after a disconnect; only serviceBound drops.
                Radio92007.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio92007.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio92007.this.cacheBound = true;
                Radio92007.this.cacheService.selectFile("audio_cache.dat");
                Radio92007.this.cacheService.loadAndMerge("Radio92007_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio92007.this.cacheBound = false;
                Radio92007.this.pendingPlaylistTask = null;
            }
        };
        // Toggles the elapsed time view on and off while paused
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the view. With blinkVisible false the view becomes INVISIBLE (4)
                // and the flag turns true, so the next tick sets VISIBLE (0). The cycle repeats
                // until stopBlinking makes the view visible for good.
                if (Radio92007.this.currentTimeView != null) {
                    final TextView timeView = Radio92007.this.currentTimeView;
                    int visibility;
                    if (Radio92007.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Radio92007.this.blinkVisible = !Radio92007.this.blinkVisible;
                }
            }
        });
        // Reposts itself one second later only while the service reports playing, so the loop ends
        // by itself on pause or stop; updatePlaybackUi restarts it.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio92007.this.audioService != null) {
                    if (Radio92007.this.seekBar != null) {
                        final int position = Radio92007.this.audioService.getPosition();
                        // A position of -1 means none is known. The seek bar then gets -1 and the
                        // text shows 0:00.
                        if (position != -1) {
                            Radio92007.this.seekBar.setProgress(position);
                            Radio92007.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio92007.this.seekBar.setProgress(position);
                            Radio92007.this.setCurrentTimeText("0:00");
                        }
                        if (Radio92007.this.audioService.isPlaying()) {
                            Radio92007.this.seekBar.postDelayed(Radio92007.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the elapsed-time text is updated, and the next tick
                    // is posted on currentTimeView, which must then exist.
                    final int position2 = Radio92007.this.audioService.getPosition();
                    if (position2 != -1) {
                        Radio92007.this.setCurrentTimeText(TimeFormatter.format(position2));
                    }
                    else {
                        Radio92007.this.setCurrentTimeText("0:00");
                    }
                    if (Radio92007.this.audioService.isPlaying()) {
                        Radio92007.this.currentTimeView.postDelayed(Radio92007.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share sentence for an item: the title, then album, artist and year in parentheses
     * for whichever are non-empty, then the URI if the item is shareable. Example: title Night,
     * artist Dj, year 2001, no album, shareable URI u gives "Night (Dj, 2001) u". An item without
     * a title uses its URI alone. The result is always passed through the listening_to format
     * string.
     */
    private String buildListeningToText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    s = audioItem.uri;
                }
            }
            else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean b = album != null && album.length() > 0;
                final boolean b2 = artist != null && artist.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                s = title;
                // Parentheses are added only when at least one of album, artist and year is
                // present. For example, title Night with only album Live gives "Night (Live)".
                if (b || b2 || b3) {
                    final StringBuilder append = new StringBuilder().append(title);
                    final String s2 = " (";
                    String string;
                    if (b) {
                        string = s2 + album;
                        if (b2) {
                            string = string + ", " + artist;
                        }
                        if (b3) {
                            string = new StringBuilder().append(string).append(", ").append(year).toString();
                        }
                    }
                    else if (b2) {
                        string = s2 + artist;
                        if (b3) {
                            string = new StringBuilder().append(string).append(", ").append(year).toString();
                        }
                    }
                    else {
                        // Reached only when the year alone is present, since one of the three
                        // flags must be true inside this block.
                        string = s2;
                        if (b3) {
                            string = new StringBuilder().append(s2).append(year).toString();
                        }
                    }
                    s = append.append(string).append(")").toString();
                }
                // The URI is appended only in this titled branch; an untitled item already uses
                // its URI as the whole text.
                if (audioItem.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { s });
    }
    
    /**
     * n is the sound kind (1 ringtone, 2 notification, 3 alarm) and n2 the playlist index. The
     * pending fields are set first because the permission callbacks read them. With storage access
     * already granted, the sound is set at once and the fields are cleared. Otherwise a rationale
     * dialog or the system request takes over, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(final int n, final int n2) {
        this.pendingRequestCode = n;
        this.pendingRequestType = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive answer keeps the pending values, because the
                        // permission result still needs them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio92007.this.pendingRequestCode = -1;
                                Radio92007.this.pendingRequestType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the sound kind, which
                                // onRequestPermissionsResult switches on to pick the
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio92007.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio92007.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio92007.this.pendingRequestCode = -1;
                                Radio92007.this.pendingRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio92007.this.pendingRequestCode = -1;
                        Radio92007.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so permission is requested directly, again with the kind as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            return;
        }
        // Kinds 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other kind
        // sets nothing but still clears the pending state.
        switch (n) {
            case 1: {
                this.setSoundFor(n2, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setSoundFor(n2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setSoundFor(n2, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.action.LOAD", null, this, Radio92007_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio92007_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with fetched stream info. The pending fields are cleared first so cancelling dialog 3
     * no longer finds a task to cancel. The dialog swap is posted to the handler so it runs after
     * the callback returns: progress dialog 3 is removed before info dialog 2 opens, with the
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio92007.this.removeDialog(3);
                    Radio92007.this.fillStreamTrackInfo(audioItem, streamInfo);
                    Radio92007.this.trackInfoScrollY = 0;
                    Radio92007.this.showingTrackInfo = true;
                    Radio92007.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio92007.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the screen playlist and to the service's playlist, since they can
     * be different objects. It then persists the mode as PLAYLIST_MODE in the app preferences;
     * commit writes synchronously. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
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
     * Repeat mode goes through the service setter and onto this screen'message playlist, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // Menu selections pass null and stay silent; the repeat indicator passes the new mode's
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Fills the track info dialog fields from SHOUTcast stream metadata
    private void fillStreamTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcastText;
        // The comparison with StreamInfo.empty() is by reference, so only that very object, or
        // null, counts as no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, two line separators,
            // then the song; otherwise it is just the item title.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + streamInfo.getSongTitle() : audioItem.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those sections are blanked and hidden
        // rather than keeping values from an earlier file track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing, and only when the service holds this screen's
        // playlist. Exactly one of play and pause is visible.
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name to its full path through the cache service and checks that the
     * file exists. It returns false without a service or with a null or empty name.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }
    
    /**
     * True for any non-null URI that differs from lastBadHtml, which includes every non-null URI
     * while lastBadHtml is null.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the kind and index, then offers the system write-settings screen for this package.
     * Its result arrives in onActivityResult with request code 50, which resumes through
     * setSoundWithPermission if writing is now allowed. Negative and cancel clear the pending
     * state; positive keeps it for that return.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio92007.this.pendingRequestCode = -1;
                        Radio92007.this.pendingRequestType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        Radio92007.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio92007.this.pendingRequestCode = -1;
                        Radio92007.this.pendingRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio92007.this.pendingRequestCode = -1;
                Radio92007.this.pendingRequestType = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the screen's current one, the index search is
                // skipped. If it matches neither that playlist nor the new one, the service is
                // left alone and nothing is handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is still the one being
                    // played. Otherwise the playing item is looked up in the new playlist, first
                    // by equality and then by URI. Example: service index 4 no longer holds the
                    // playing item, which sits at 2 in the new list, so 2 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the list can draw the current row as playing or
                // paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Ignores null or empty text. The toast is created lazily with empty text and then reused.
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
     * A color of -1 means the tint is derived from the toolbar theme's text colour; if the theme
     * attribute is absent, the previous accentColor is kept. accentColorAlt then takes the theme's
     * accent colour, with accentColor as the fallback. The controls are tinted with SRC_IN, so
     * only the icon shape takes the colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }
        this.accentColorAlt = this.accentColor;
        final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), this.accentColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony. Each failure shows a long toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setSoundFor(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached, and onStop does not clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the screen playlist to index. Only if the adapter has an item there and the service is
     * known does it give the service this playlist and start the play action with TRACK_INDEX;
     * recyclerView must already be set. trackTitleView is dropped so updatePlaybackUi refetches
     * the now playing text. When not yet bound, the same intent is used to bind, and the
     * connection callback then updates the UI.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the text still gets saved.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Gives radio_event: the lowercased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built without the resource arrays as the manager's current playlist,
     * using the same name, id and order settings that onCreate uses. It then sends EXPAND with the
     * four resource arrays and asks for a save afterwards. Refresh progress stays shown until the
     * EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio92007_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio92007/radio_playlist_163255_130378_92007";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio92007_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92007_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92007_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92007_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92007_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio92007_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist. It creates the adapter on first use, passing this activity as
     * all three listener arguments, and scrolls to the listIndex saved by savePlaybackState.
     * Autoplay is resolved only when the service is also known; otherwise the flags wait for the
     * connection callback.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio92007));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Follows the same rule as the connection callback: playback starts only if the
            // service is stopped, or paused on another playlist.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike the activity-private preferences that hold list position
     * and player state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order comes from the screen playlist, else from the service, else it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible) and, when there is a
     * playlist, its player state name and current index, to the activity-private preferences.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this screen's, whether or not audio is
     * actually playing. Most UI handlers use it to ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, so stopping mid-blink never strands it hidden.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Write-settings needs an explicit grant only from API 23 on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshProgressPending = pending;
    }

    /**
     * Looks up the seek bar lazily, since onStop drops the cached one.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears any remembered request, so a later menu creation does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Applies only while the service holds this playlist. The title is filled only when no title
     * view is cached, which is the case after playTrack or onStop drops it. Pending ticks are
     * removed before a new one is posted, so repeated calls keep a single one-second loop.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist as the manager's current one before sending SAVE, the same handoff
     * expandPlaylist uses.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.action.SAVE", null, this, Radio92007_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio92007_playlist.json");
        Radio92007_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92007");
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * every item id carries the row position; onContextItemSelected decodes both. Info is offered
     * only for a non-null item, the ringtone entry also needs telephony, and an invalid row gets
     * no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio92007_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Radio92007.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and both pending
     * values survived, the sound flow restarts, which may still ask for storage permission. If
     * writing is not allowed, the pending state is cleared.
     */
    @Override
    protected void onActivityResult(final int i, final int n, final Intent intent) {
        if (i == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(i, n, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play gives the service this screen's playlist, even if it held another, and starts at the
     * current index, or 0 without a playlist. Pause and stop go to the service whatever it is
     * playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92007");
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
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // only the screen playlist's cursor moves and the list redraws, without starting
                // playback.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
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
                if (this.isPlaylistPlaying()) {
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
                // Shuffle toggles: SEQUENTIAL turns SHUFFLE on, and any other mode turns it off.
                if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Item id -1 is not a track row and goes to the base class. Group 6 opens track info, groups 1
     * to 3 set sounds, group 4 shares, and groups 11 to 19 drive downloads and playback of the
     * row. Any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            switch (groupId) {
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            // Write-settings access is checked before storage. Without it, the
                            // system settings screen is offered first and the flow resumes from
                            // onActivityResult.
                            this.setSoundWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String listeningToText = this.buildListeningToText(item);
                                // Falls back to the listening_to text with the app name when the
                                // built text is empty.
                                final String shareText = listeningToText.length() == 0
                                        ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameRes)) : listeningToText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    // Disabled or failed entries fall out of the switch and are still reported as
                    // handled.
                    break;
                }
                default: {
                    switch (groupId) {
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item3 = this.playlist.getItem(itemId);
                                // Only downloadable items that are not live streams are handled.
                                if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code. With flags 0,
                                    // an existing pending intent equal in action, component and
                                    // request code would be returned with its old extras, losing
                                    // this track's index.
                                    final int requestCode = IdGenerator.next();
                                    final Playlist playlist = this.playlist;
                                    final String title = item3.title;
                                    final Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio92007_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                                    }
                                    // The play intent also carries a PendingIntent that reloads
                                    // the playlist file, alongside the playlist id and the manager
                                    // prefix.
                                    final Intent loadIntent = Radio92007_PlaylistManager.createLoadIntent(this, "Radio92007_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        if (this.cacheService != null) {
                                            // With the cache service connected, the download is
                                            // requested directly with the play intent. Otherwise a
                                            // DOWNLOAD intent with AUTOPLAY true and the same
                                            // pending intent is sent.
                                            this.cacheService.download(item3.uri, false, true, service);
                                            break;
                                        }
                                        final Intent intent2 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item3.uri);
                                        intent2.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", service);
                                        this.startService(intent2);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item4 = this.playlist.getItem(itemId);
                                if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        // Queues the download without playing; the fallback intent
                                        // sets AUTOPLAY to false.
                                        this.cacheService.queueDownload(item4.uri);
                                        return true;
                                    }
                                    final Intent intent3 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item4.uri);
                                    intent3.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                                    this.startService(intent3);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 13: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem item5 = this.playlist.getItem(itemId);
                                if (item5 != null) {
                                    this.cacheService.cancelDownload(item5.uri);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                        case 16: {
                            // Pause and stop act only when the row is the current track of this
                            // playlist in the service.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        }
                        case 18: {
                            // Resets progress. For the current track of this playlist, the player
                            // is reset and the stored cache progress is zeroed. For any other row,
                            // only the stored progress is zeroed, which needs the cache service.
                            // The list redraws when anything changed.
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.resetPlayer();
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item6 = this.playlist.getItem(itemId);
                                if (item6 != null) {
                                    if (this.cacheService != null) {
                                        // Deletes the cached file directly, or through a DELETE
                                        // intent when the cache service is not connected.
                                        this.cacheService.deleteCachedFile(item6.uri);
                                        return true;
                                    }
                                    final Intent intent5 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent5.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item6.uri);
                                    this.startService(intent5);
                                    return true;
                                }
                            }
                            return true;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    // Reached after a download-and-play request or a play action; it records a
                    // Play event before reporting the item handled.
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92007");
                    return true;
                }
            }
        }
        else if (this.playlist != null) {
            final AudioItem item2 = this.playlist.getItem(itemId);
            if (item2 != null) {
                item2.type.isLiveStream();
                // The selected item is kept in pendingItem. Showing dialog 3 runs onPrepareDialog,
                // which starts the info fetch.
                this.pendingItem = item2;
                this.showDialog(3);
            }
        }
        return true;
    }
    
    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before refreshTrackList may run.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio92007_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the root of radio_controls has in its layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppNameResolver.resolveId(this);
        }
        boolean showingTrackInfo = false;
        // When restoring, an info dialog that was open or still loading sets the local flag, which
        // later keeps the playlist load from using its one-day max age.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getSerializable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file; otherwise the
        // playlist is built from the resource arrays and shown at once. When the manager is busy,
        // its broadcast will deliver the playlist, and an expansion in progress shows refresh
        // progress.
        if (!Radio92007_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio92007_track_types, R.array.Radio92007_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 86,400,000 ms (24 hours), or 0 when a track info dialog is being
                // restored.
                final long n = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio92007/radio_playlist_163255_130378_92007";
                final Playlist.PlaylistBuilder setSource = builder.fromResources(this, R.array.Radio92007_track_files, R.array.Radio92007_track_titles, R.array.Radio92007_track_descriptions, R.array.Radio92007_track_types);
                setSource.source = Playlist.PlaylistSource.AUTOMATIC;
                setSource.shuffleMode = this.getPlaylistOrder();
                setSource.repeatMode = Playlist.RepeatMode.OFF;
                setSource.id = this.getClass().getName();
                this.playlist = setSource.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Radio92007_track_types, R.array.Radio92007_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            if (Radio92007_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Volume keys control stream 3, AudioManager.STREAM_MUSIC.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme.
        this.applyToolbarTheme(-1);
    }
    
    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the pending fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                Radio92007.this.trackInfoView = LayoutInflater.from(Radio92007.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio92007.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int n) {
                                Radio92007.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Radio92007.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(Radio92007.this);
                progressDialog.setMessage(Radio92007.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel does nothing unless a fetch is pending. In that case the task is
                        // interrupted, the state is cleared, and the dialog is removed so the next
                        // showDialog creates it fresh.
                        if (Radio92007.this.pendingTask != null) {
                            Radio92007.this.pendingTask.cancel(true);
                            Radio92007.this.pendingTask = null;
                            Radio92007.this.pendingItem = null;
                            Radio92007.this.removeDialog(3);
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
     * Shows share as an always-visible action when enabled. Refresh is kept only when needed, and
     * any progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = super.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels the info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls so the service's current row sits at the top, only while this playlist is in
            // the service and has a track.
            case R.id.goto_current_track: {
                if (isPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it when the new playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92007");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now playing text, unless it is empty or the
                // no_track text, and adds the item URI when the item is shareable. Without a track
                // in the service, the screen playlist's current item is used, and empty text falls
                // back to the app name.
                String listeningToText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningToText = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                String string = listeningToText;
                if (listeningToText.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.appNameRes) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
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
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        // List position and player state are saved on every pause.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case 2: {
                // Fills the dialog only while it is meant to be open and its view exists. All five
                // sections follow the same rule: non-empty text shows the heading, rule and text,
                // while null or empty text hides all three. A missing title shows
                // track_has_no_title instead.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content and the scroll range is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio92007.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the fetch for pendingItem each time dialog 3 is prepared. Live streams use
            // StreamInfoTask, unless isNewBadHtml is false, in which case empty info is shown
            // straight away. Asset items use AssetInfoTask, and all other items use
            // RemoteInfoTask.
            case 3: {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final StreamInfoTask.ExpandListener streamInfoListener = new StreamInfoTask.ExpandListener() {
                                @Override
                                public final void onStreamInfo(final StreamInfo streamInfo) {
                                    Radio92007.this.showTrackInfo(pendingItem, streamInfo);
                                }

                                @Override
                                public final void onError(String badHtml, int i) {
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            this.pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    // Shared result handler for asset and remote items. It clears the pending
                    // state, drops the progress dialog, and opens dialog 2 with the item's own
                    // title and description.
                    final MetadataListener onTrackInfoRetrievedListener = new MetadataListener() {
                        @Override
                        public final void onMetadata(final TrackMetadata streamInfo) {
                            Radio92007.this.pendingTask = null;
                            Radio92007.this.pendingItem = null;
                            Radio92007.this.removeDialog(3);
                            Radio92007.this.trackInfoTitle = pendingItem.title;
                            // With null metadata, artist, album and year are blank.
                            Radio92007.this.trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
                            Radio92007.this.trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
                            Radio92007.this.trackInfoYear = streamInfo != null ? streamInfo.year : "";
                            Radio92007.this.trackInfoShoutcast = "";
                            Radio92007.this.trackInfoDescription = pendingItem.description;
                            Radio92007.this.trackInfoScrollY = 0;
                            Radio92007.this.showingTrackInfo = true;
                            Radio92007.this.showDialog(2);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(onTrackInfoRetrievedListener);
                        this.pendingTask = assetInfoTask;
                        try {
                            final String url = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example, folder radio and URI a.mp3 give radio/a.mp3.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // dialog 3 is removed through a post, so the removal runs after the
                            // current prepare has finished.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio92007.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTrackInfoRetrievedListener);
                    this.pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { pendingItem.uri });
                    return;
                }
                // With no pending item, the progress dialog is removed the same way and an error
                // event is recorded.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio92007.this.removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the sound kind and pendingRequestType the track index. A denial does
     * nothing further, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFor(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFor(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFor(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }
    
    /**
     * Applies only to expandable playlists. An EXPANDED status re-expands from resources, a SAVED
     * status reloads the file with a 24-hour max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio92007_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * The dialog scroll is read from the live view only while the info dialog is open. Otherwise
     * no TrackInfoScrollY is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putSerializable("GettingTrackInfo", this.pendingItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the playback service once per start, guarded by both flags, and registers any of the
     * three local receivers that are not registered yet. updatePlaybackUi does nothing until the
     * binding delivers the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running.
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache pass. It unbinds and resets both bind flags so the next onStart binds again, then
     * unregisters the receivers. Finally it drops the cached title view and seek bar, stops the
     * progress tick and the blinking, and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio92007_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        this.stopBlinking();
        this.hideRefreshAction();
    }
    
    /**
     * n is the toolbar colour, or -1 for none. n2 goes to applyToolbarTheme, where -1 means derive
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n2);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered by onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered by onStop.
     */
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

    /**
     * Installs playlists the manager delivers. LOADED and EXPANDED replace the screen playlist
     * with the manager's current one, forcing repeat OFF and keeping the shuffle order. NOT_LOADED
     * falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING hides refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean b = false;
            if (loaded) {
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it has none or holds one equal to the screen's old playlist.
                if (Radio92007.this.audioService != null
                        && (Radio92007.this.audioService.getPlaylist() == null || Radio92007.this.audioService.getPlaylist().isSameAs(Radio92007.this.playlist))) {
                    b = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the order comes from the old screen playlist, or
                // from the service when there was none.
                final Playlist.ShuffleMode playlistOrder = Radio92007.this.getPlaylistOrder();
                final Playlist currentPlaylist = Radio92007_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio92007.this.playlist = currentPlaylist;
                    Radio92007.this.playlist.repeatMode = repeatMode;
                    Radio92007.this.playlist.shuffleMode = playlistOrder;
                    Radio92007.this.syncServicePlaylist(Radio92007.this.playlist);
                    Radio92007.this.refreshTrackList();
                    // Only a loaded playlist is saved here; the EXPAND request already asked the
                    // manager to save after expanding.
                    Radio92007.this.savePlaylistToFile();
                    if (b) {
                        Radio92007.this.audioService.setPlaylist(Radio92007.this.playlist);
                        Radio92007.this.audioService.playerType = 3;
                    }
                    Radio92007.this.updatePlaybackUi();
                    if (Radio92007.this.audioService != null && Radio92007.this.isPlaylistPlaying() && Radio92007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio92007.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio92007.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio92007.this.audioService != null
                        && (Radio92007.this.audioService.getPlaylist() == null || Radio92007.this.audioService.getPlaylist().isSameAs(Radio92007.this.playlist))) {
                    b = true;
                }
                final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistOrder2 = Radio92007.this.getPlaylistOrder();
                final Playlist currentPlaylist2 = Radio92007_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio92007.this.playlist = currentPlaylist2;
                    Radio92007.this.playlist.repeatMode = repeatMode2;
                    Radio92007.this.playlist.shuffleMode = playlistOrder2;
                    Radio92007.this.syncServicePlaylist(Radio92007.this.playlist);
                    Radio92007.this.refreshTrackList();
                    if (b) {
                        Radio92007.this.audioService.setPlaylist(Radio92007.this.playlist);
                        Radio92007.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager delivered no playlist.
                Radio92007.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra must name a PlaylistStatus, since valueOf throws
                    // IllegalArgumentException for any other string.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio92007.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring every one of them unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio92007.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows pause and zeroes progress, so the controls react
                    // before audio starts.
                    case Preparing: {
                        if (Radio92007.this.audioService != null) {
                            Radio92007.this.setTrackTitle(Radio92007.this.audioService.getNowPlayingText());
                        }
                        Radio92007.this.updatePlayPauseButtons(true);
                        Radio92007.this.stopBlinking();
                        if (Radio92007.this.seekBar != null) {
                            Radio92007.this.seekBar.setProgress(0);
                        }
                        Radio92007.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio92007.this.resetProgress();
                        Radio92007.this.updatePlayPauseButtons(false);
                        Radio92007.this.stopBlinking();
                        // Clears the title on stop unless it already shows the no_track text.
                        if (Radio92007.this.statusText != null && !Radio92007.this.statusText.equals(Radio92007.this.getString(R.string.no_track))) {
                            Radio92007.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio92007.this.updatePlaybackUi();
                        Radio92007.this.updatePlayPauseButtons(true);
                        Radio92007.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio92007.this.updatePlayPauseButtons(false);
                        Radio92007.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the row indicators follow the player.
                final RecyclerView.Adapter adapter = Radio92007.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio92007.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    Radio92007.this.seekBar.setProgress(intExtra);
                    Radio92007.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                final int intExtra2 = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                Radio92007.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2;
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the title is blanked instead of taking the new text.
                if ((stringExtra2 = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT")) == null || stringExtra2.length() == 0) {
                    stringExtra2 = Radio92007.this.getString(R.string.no_track);
                }
                else if (Radio92007.this.audioService != null && Radio92007.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio92007.this.statusText != null && !Radio92007.this.statusText.equals(Radio92007.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Radio92007.this.setTrackTitle(stringExtra2);
                return;
            }
            // Errors replace the title with the service's message when one is sent.
            if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio92007.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        Radio92007 activity;

        /**
         * Runs off the main thread over the activity's playlist, and does nothing without a
         * playlist and a connected cache service. It returns whether any cache entry changed,
         * which onPostExecute uses to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The downloaded flag is kept only while NetworkState.isWifi() is true and
                // the cached file exists.
                final boolean offlineAllowed = NetworkState.isWifi();
                // Queued items are queued again only while downloads are allowed.
                final boolean connected = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, rows are compared with
                    // AudioItem.empty() rather than with the playing item.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs2 = item.matches(currentItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(offlineAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameAs2)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the row
                            // unchanged.
                            if (sameAs && sameAs2) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < size2 && !this.isCancelled(); k++) {
                        final AudioItem item2 = this.activity.playlist.getItem(k);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (this.activity.cacheService.isTracked(url2)) {
                                final CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (offlineAllowed && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(url2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        this.activity.cacheService.setDownloaded(url2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url2, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass finished without being cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean obj = (Boolean)o;
            if (!this.isCancelled() && obj && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
