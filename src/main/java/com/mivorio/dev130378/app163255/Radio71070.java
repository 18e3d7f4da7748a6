/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it reaches through playerConnection. The playlist is either built in onCreate from resource
 * arrays or loaded and expanded by the Radio71070_PlaylistManager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. Player state, position and now-playing text
 * arrive at AudioServiceReceiver, which updates the control bar and redraws the list. The
 * receivers and the service binding are set up in onStart and torn down in onStop. Track details
 * are fetched by async tasks behind a progress dialog, and ringtone requests pass through
 * write-settings and storage permission steps before reaching SetRingtoneService.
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
 * The activity is its own row-click, row-context-menu and button listener, so every user action on
 * the list and the control bar is routed into the methods below. The local playlist and the
 * service's playlist are kept apart and compared with isSameAs to decide whether an action targets
 * what is playing.
 */
public class Radio71070 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener, View.OnClickListener {
    /**
     * Used as the builder name both for the playlist built from resources in onCreate and for the
     * one expandPlaylist builds, so both paths name the playlist the same way.
     */
    private static final String PLAYLIST_KEY = "Radio71070/radio_playlist_163255_130378_71070";
    /**
     * Ids for the managed dialogs: the progress dialog is shown first while details are fetched,
     * and it is removed and replaced by the track-info dialog when the lookup reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The permission request codes equal these operation values, so the operation passed to
     * requestStoragePermission doubles as the request code that onRequestPermissionsResult
     * switches on.
     */
    private static final int PERMISSION_DIALOG_RINGTONE = 1;
    private static final int PERMISSION_DIALOG_NOTIFICATION = 2;
    private static final int PERMISSION_DIALOG_ALARM = 3;
    private static final int REQUEST_PERMISSION_RINGTONE = PERMISSION_DIALOG_RINGTONE;
    private static final int REQUEST_PERMISSION_NOTIFICATION = PERMISSION_DIALOG_NOTIFICATION;
    private static final int REQUEST_PERMISSION_ALARM = PERMISSION_DIALOG_ALARM;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key has to match
     * on both sides or the restored value falls back to its default.
     */
    private static final String SAVE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STARTING_PROGRESS_AT_RESUME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Context menu group ids; the group picks the action and the item id carries the track index.
     * onCreateTrackContextMenu adds only groups 1 to 4 and 6, while onContextItemSelected also
     * switches on the others.
     */
    private static final int INDENT_GROUP_CONTEXT_MENU_INFO = 6;
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Name of the SharedPreferences file that getPrefs opens for the shuffle and repeat modes,
     * separate from the activity's own preferences used for the list position.
     */
    private static final String AUDIOFRAGMENT_PREFS = "com.mivorio.dev130378.app163255.AudioActivity";
    /**
     * Keys in the activity's own preferences, written by saveListState; only SAVE_LIST_INDEX is
     * read back, by refreshList, to restore the scroll position.
     */
    private static final String SAVE_LIST_INDEX = "listIndex";
    private static final String SAVE_STATE = "playerState";
    private static final String SAVE_TRACK = "currentTrack";
    /**
     * Keys under which setShuffleMode and setRepeatMode store the enum name of the chosen mode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int INDENT_GROUP_RINGTONE = 1;
    private static final int INDENT_GROUP_NOTIFICATION = 2;
    private static final int INDENT_GROUP_ALARM = 3;
    private static final int INDENT_GROUP_SHARE = 4;
    private static final int INDENT_GROUP_PLAY = 14;
    private static final int INDENT_GROUP_RESUME = 15;
    private static final int INDENT_GROUP_PAUSE = 16;
    private static final int INDENT_GROUP_STOP = 17;
    private static final int INDENT_GROUP_RESET = 18;
    private static final int INDENT_GROUP_DOWNLOAD = 11;
    private static final int INDENT_GROUP_PLAY_LATER = 12;
    private static final int INDENT_GROUP_STOP_DOWNLOAD = 13;
    private static final int INDENT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Static, so these values are shared by every instance of the activity; activityHelper backs
     * isParentReachable.
     */
    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask loadTask;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the details last fetched for the info dialog, so onPrepareDialog
     * can refill the dialog and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is in progress. It is saved to
     * the bundle, and onCreate reads its presence to pass a zero maximum age to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when the lookup reports back.
     */
    TrackInfoTask2 activeTask;
    /**
     * URI of the last live stream whose lookup failed; isNewBadHtml compares against it so a
     * repeat request for that URI shows empty info at once. Volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager service; it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist; onCreate sets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * kept across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by its OK button or cancel, and checked in
     * onPrepareDialog before the views are filled.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate resolves it once, and it is passed to AppNameResolver
     * when share text needs a fallback.
     */
    int themeColor = -1;
    /**
     * Operation and track index of a ringtone request waiting on a permission step; -1 means none.
     * They are set before a dialog or system screen opens and cleared when the flow ends either
     * way.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These start at a fixed value that applyThemeColors overwrites from the toolbar theme or the
     * swatch callback.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBinding marks a bind already requested so onStart does not bind twice before the
     * connection arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips each time.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs and fields can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, -1 for none. Whichever of onServiceConnected or
     * refreshList first sees both the playlist and the service consumes it and resets it to -1, so
     * the track starts at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService once bound. It refreshes the control bar, resumes the blinking
     * time if the service is paused on this playlist, reconciles playlists with the service and
     * then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the activity talks to that
            // object directly instead of through the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateTrackUi();
            // A paused service on this playlist is shown by the blinking elapsed time, as the
            // Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs the local one, the
            // activity adopts the service's instance so the current index and state are shared,
            // and points the adapter at it. A different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlistToUse = audioService.getPlaylist();
                if (playlistToUse != null && playlistToUse.size() != 0) {
                    if (playlist.isSameAs(playlistToUse)) {
                        playlist = playlistToUse;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistToUse);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs only when the service is stopped or paused on another playlist,
                // so a track already playing here is not restarted. Example: with index 2
                // requested and the service paused on another playlist, track 2 starts. The index
                // and the pending flag are cleared either way, and the early return skips the
                // play-first-track branch.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plays the first track when no specific index was requested but auto-play is
                // pending.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection to the cache service it selects the cache file and then merges this activity's
     * cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Same binder pattern as the player connection: the service object is taken from the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio71070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingTask is dropped together with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while it blinks
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then inverts it, so successive ticks
            // alternate between visible and invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the playback position. A position of -1 means none and shows "0:00". The runnable
     * reposts itself every 1000 ms only while the service is playing, so the chain ends on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without a service, and then the chain is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int num = audioService.getPosition();
                    // Example: a position of 65000 is formatted by TimeFormatter and also set on
                    // the seek bar as its progress.
                    if (num != -1) {
                        seekBar.setProgress(num);
                        setTimeText(TimeFormatter.format(num));
                    } else {
                        seekBar.setProgress(num);
                        setTimeText("0:00");
                    }
                    // Posted through the seek bar when one exists, otherwise through the time view
                    // in the branch below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Same position handling without a seek bar; only the time text is updated.
                    int num = audioService.getPosition();
                    if (num != -1) {
                        setTimeText(TimeFormatter.format(num));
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
     * Title string reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Reachability of the parent is delegated to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for an item. Title first, then a parenthesised list of whichever of album,
     * artist and year are non-empty, then the URI for shareable items. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". An item without a title falls
     * back to its URI alone, and the result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        // A null track leaves the empty string, which is still passed to the format below.
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = track.album;
                String artistName = track.artist;
                String year = track.year;
                boolean isAlbumSet = (albumName != null) && (albumName.length() > 0);
                boolean isArtistSet = (artistName != null) && (artistName.length() > 0);
                boolean isYearSet = (year != null) && (year.length() > 0);
                nowPlaying = trackTitle;
                // The parenthesis is opened only when at least one of the three parts exists, and
                // each later part is prefixed with ", ".
                if (isAlbumSet || isArtistSet || isYearSet) {
                    nowPlaying = nowPlaying + " (";
                    if (isAlbumSet) {
                        nowPlaying = nowPlaying + albumName;
                        if (isArtistSet) {
                            nowPlaying = nowPlaying + ", " + artistName;
                        }
                        if (isYearSet) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (isArtistSet) {
                        nowPlaying = nowPlaying + artistName;
                        if (isYearSet) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (isYearSet) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Shareable items get their URI appended after a space.
                if (track.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + track.uri;
                }
            } else {
                // No title: the URI is used when present, otherwise the text stays empty.
                nowPlaying = "";
                trackTitle = track.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts the tapped row and logs a play event; negative indexes are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if ((index < 0)) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio71070");
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row index and its group is the
     * action, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Rows outside the playlist get no menu at all.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        // A row with an item gets its title as header plus the track-info entry; without an item
        // only a generic header is set.
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null)) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(INDENT_GROUP_CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; hasPhoneTelephony treats a missing
        // TelephonyManager as having one.
        if (ringtoneEnabled && hasPhoneTelephony()) {
            contextMenu.add(INDENT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(INDENT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(INDENT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(INDENT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as track index. Cases that break without
     * acting still reach the final return true, so the event counts as consumed; only an id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set by onCreateTrackContextMenu.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup that matches the item's kind.
            case INDENT_GROUP_CONTEXT_MENU_INFO: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null)) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // With write-settings access the flow goes straight to the storage permission;
            // otherwise the system settings screen opens first, and onActivityResult continues
            // with the saved operation and index. The notification and alarm cases below follow
            // the same pattern with their own request codes.
            case INDENT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    return true;
                }
                break;
            }
            case INDENT_GROUP_NOTIFICATION: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            }
            case INDENT_GROUP_ALARM: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                    return true;
                }
                break;
            }
            // Builds a plain-text share intent from the row's item, falling back to the app name
            // when the text is empty; a missing item or playlist shows a toast and the menu event
            // is not consumed here.
            case INDENT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // An empty text falls back to the app name wrapped in the listening_to
                            // string.
                            if (nowPlaying.length() == 0) {
                                String appName = AppNameResolver.getAppName(this, themeColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable track and has it played afterwards. A
            // PendingIntent for the AudioService play action carries the track index, the player
            // type, the playlist id, the manager prefix, an optional title and a nested
            // PendingIntent that reloads the playlist file; it is handed to the cache service,
            // which can fire it when the download is done.
            case INDENT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per download keeps PendingIntents apart: with flag
                        // 0, an equal intent under the same request code would return the existing
                        // PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = item.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio71070_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                        }
                        // The nested intent reloads the playlist from its JSON file through the
                        // manager, and it gets its own new request code.
                        Intent loadIntent = Radio71070_PlaylistManager.createLoadIntent(this, "Radio71070_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // The play intent is wrapped for the cache service to fire later.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if ((pending != null)) {
                            // With a bound cache service the download is asked for directly;
                            // otherwise the cache service is started with a DOWNLOAD action that
                            // carries the same URI and play intent.
                            if ((cacheService != null)) {
                                cacheService.download(item.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio71070");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Queues a download without auto-play, directly when bound, otherwise through a
            // DOWNLOAD start intent with AUTOPLAY false.
            case INDENT_GROUP_PLAY_LATER: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if ((cacheService != null)) {
                            cacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the case breaks and nothing is
            // sent.
            case INDENT_GROUP_STOP_DOWNLOAD: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null)) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            // Play and resume share one path, which restarts the row through playTrack.
            case INDENT_GROUP_PLAY:
            case INDENT_GROUP_RESUME: {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio71070");
                return true;
            }
            // Pausing applies only when the service holds this playlist and the row is its current
            // track, so another track is never paused from here. Stop below follows the same rule.
            case INDENT_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case INDENT_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            // Resets playback of the row. For the service's current track the player is reset and
            // the stored progress set to 0; for any other row only the stored progress is cleared,
            // which needs the cache service. The list is redrawn when anything changed.
            case INDENT_GROUP_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // Both checks must hold, or the player would be reset for a different track
                    // than the row.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if ((cacheService != null)) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if ((cacheService != null)) {
                        // Not the playing track: only its stored progress is cleared.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ((adapter != null)) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly when bound, otherwise through a DELETE start
            // intent to the cache service.
            case INDENT_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null)) {
                        if ((cacheService != null)) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by every case that breaks without returning.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu and then adjusts it: share becomes a toolbar action when enabled
     * and is removed otherwise, and refresh is kept only when needRefreshAction is set. The
     * superclass call runs last with the inflater and a true flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId = R.menu.radio_list_options_menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

        // Add share item as Toolbar quick action if needed
        if (shareMenuEnabled) {
            // The share item is forced onto the toolbar with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if ((shareItem != null)) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ((shareItem != null)) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem exists only from here on, so a refresh animation requested earlier
        // through startRefreshAnimation is started now; without a refresh action the reference is
        // dropped so the animation methods do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles toolbar actions. Shuffle items and any repeat item chosen without a playlist leave
     * handled false, so the superclass also sees them; the other known items are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Refresh stores the list position first, then rebuilds the playlist from resources
            // through expandPlaylist, which starts the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio71070");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            // Scrolls to the service's current index only when the service plays this playlist and
            // has a track; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    String message;
                    message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text unless it is empty or equals the
            // no_track string, and appends the URI of a shareable current item. Without a service
            // track it uses the local playlist's current item, and an empty result falls back to
            // the app name.
            case R.id.share:
                Intent shareIntent = null;
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String msg = audioService.getNowPlayingText();
                    if ((msg != null) && (msg.length() > 0) && !msg.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, msg);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the playlist has a current index other than -1.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            // Stop goes to the service through its stop action; without a service it does nothing.
            case R.id.stop:
                if ((audioService != null)) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
        }

        // Unhandled items fall through to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Creates the two managed dialogs. The activity caches a created dialog until removeDialog,
     * while onPrepareDialog runs on each showDialog, so the content and the lookup live there
     * rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the item so a
                // recreated activity does not think a fetch is pending, and removes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((activeTask != null)) {
                            activeTask.cancel(true);
                            activeTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the progress dialog it starts a lookup that fits the item; for the info dialog it copies
     * the trackInfo* fields into the views. Every lookup ends in a post to the handler that
     * removes the progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // trackInfoItem was set by the context menu or restored from the bundle; it is copied to a
        // final local for the callbacks.
        if ((id == DIALOG_GETTING_TRACK_INFO)) {
            final AudioItem trackInfoAudioItem = trackInfoItem;
            if ((trackInfoAudioItem != null)) {
                // Live streams get stream statistics from StreamInfoTask, unless this URI is the
                // one that failed last time, in which case empty info is shown at once.
                if (trackInfoAudioItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackInfoAudioItem.uri)) {
                        trackInfoItem = trackInfoAudioItem;
                        StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null result and StreamInfo.empty() both count as failure. In
                                // either case the URL is remembered so that the next request for
                                // it is answered at once.
                                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                    lastBadHtml = trackInfoAudioItem.uri;
                                }
                                showTrackInfo(trackInfoAudioItem, streamInfo);
                            }

                            @Override
                            public void onError(String logEntry, int errorCode) {
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        activeTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoAudioItem.uri});
                    } else {
                        // The URI matches lastBadHtml, so no request is made.
                        showTrackInfo(trackInfoAudioItem, StreamInfo.empty());
                    }
                } else {
                    // Non-live items read tag metadata; the listener turns a null result into
                    // empty fields.
                    trackInfoItem = trackInfoAudioItem;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // A null metadata object gives empty strings, and an empty title falls
                            // back to the item's title below.
                            final String title = (metadata != null) ? metadata.title : "";
                            final String album = (metadata != null) ? metadata.album : "";
                            final String artist = (metadata != null) ? metadata.artist : "";
                            final String year = (metadata != null) ? metadata.year : "";
                            activeTask = null;
                            trackInfoItem = null;
                            // The dialog swap is posted to the main-thread handler, since the
                            // metadata callback may come from elsewhere.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : trackInfoAudioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackInfoAudioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder "radio" and URI "a.mp3" give "radio/a.mp3"; an empty or null folder
                    // leaves the URI as it is.
                    if (trackInfoAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        activeTask = assetInfoTask;
                        try {
                            String assetPath;
                            assetPath = trackInfoAudioItem.uri;
                            if (((playlist != null) && (playlist.folder != null) && !("".equals(playlist.folder)))) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoAudioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched by URI with RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        activeTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackInfoAudioItem.uri});
                    }
                }
            } else {
                // No item to look up: the progress dialog is removed through a post, so removal
                // happens after the current showDialog call returns, and the error is tracked.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
        } else if ((id == DIALOG_TRACK_INFO)) {
            // Fills the info dialog only while it is meant to be shown. Each section's heading,
            // divider and text are made visible with the value when it is non-empty and set to
            // GONE otherwise; the other sections below repeat this pattern.
            if ((showingTrackInfo && (trackInfoView != null))) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ((titleText != null)) {
                    String title = trackInfoTitle;
                    if ((title != null) && (title.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist section; album, year, stream statistics and description follow the same
                // visible-or-gone rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if ((artistHeading != null)) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ((artistLine != null)) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ((artistText != null)) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((artistHeading != null)) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ((artistLine != null)) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ((artistText != null)) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if ((albumHeading != null)) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ((albumLine != null)) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ((albumText != null)) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((albumHeading != null)) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ((albumLine != null)) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ((albumText != null)) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if ((yearHeading != null)) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ((yearLine != null)) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ((yearText != null)) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((yearHeading != null)) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ((yearLine != null)) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ((yearText != null)) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if ((shoutcastHeading != null)) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ((shoutcastLine != null)) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ((shoutcastText != null)) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((shoutcastHeading != null)) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ((shoutcastLine != null)) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ((shoutcastText != null)) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if ((descriptionHeading != null)) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ((descriptionLine != null)) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ((descriptionText != null)) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when there is a description, since
                        // that is what can make the content taller than the dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ((scrollView != null)) {
                            // Posted so the scroll happens after layout; scrolling before the text
                            // is measured would be clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ((descriptionHeading != null)) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ((descriptionLine != null)) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ((descriptionText != null)) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Return from the write-settings screen. If access was granted and a request is pending, the
     * storage permission step follows with the saved operation and index; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        if ((requestCode == REQUEST_CODE_WRITE_SETTINGS)) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the manager's saved status
     * decides the reload: an expanded playlist is expanded again, while a saved one is loaded with
     * a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The request code is the operation, so each case sets the matching sound type for
     * pendingTrackIndex when the first result is a grant. An empty result array, as on an
     * interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] iArr) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if ((iArr.length > 0) && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if ((iArr.length > 0)
                        && (iArr[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if ((iArr.length > 0)
                        && (iArr[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, iArr);
                break;
        }

        // The pending request is cleared after any result, including codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the info dialog state, lastBadHtml, the refresh flags and the status text. A non-null
     * trackInfoItem tells the recreated activity that a lookup was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = trackInfoItem;
        // Only saved while a lookup runs, so its absence on restore means nothing was being
        // fetched.
        if ((item != null)) {
            outState.putSerializable(GETTING_TRACK_INFO, item);
        }
        outState.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is
        // otherwise only set when the dialog is filled.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ((scrollView != null)) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STARTING_PROGRESS_AT_RESUME, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Marks that the activity hands over an instance during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // No action
    }

    /**
     * Inflates the control bar, wires its buttons and the list, restores saved state, and then
     * sets up the playlist. If the manager is idle, an expandable playlist is loaded through it;
     * otherwise the playlist is built from resource arrays and shown at once. If the manager is
     * busy, its result arrives later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71070_activity_title);

        // The control layout is swapped into the stub; NO_ID keeps the stub's own id off the
        // inflated view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ((stub != null)) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ((inflated == null)) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; -1 marks the unset state.
        if ((themeColor == -1)) {
            themeColor = AppNameResolver.resolveId(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null bundle means recreation, and the info dialog, refresh flags and status text
        // are restored from it.
        if ((state != null)) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(SAVE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) state.getSerializable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(STARTING_PROGRESS_AT_RESUME);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        // Auto-play is read only on a fresh start, so a recreated activity does not start the
        // track again.
        if ((startIntent != null) && (state == null)) {
            autoPlayTrackIndex = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Cleared here; nothing in onCreate sets it.
        autoPlayPending = false;

        // While the manager is idle, the choice is made now between loading through the manager
        // and building the playlist from resources.
        if (!Radio71070_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71070_track_types,
                    R.array.Radio71070_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // fire off intent to load the playlist
                long expirationPeriod = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                // A restored dialog or a lookup in progress passes 0 instead of the 24-hour age.
                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(expirationPeriod);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with
                // automatic source, the stored shuffle mode, repeat off and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71070_track_files, R.array.Radio71070_track_titles, R.array.Radio71070_track_descriptions, R.array.Radio71070_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already working; on a fresh start only the flags are recomputed, and
            // the spinner is shown if it is expanding.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71070_track_types, R.array.Radio71070_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ((display != null)) {
            rotation = display.getRotation();
        }

        // Get theme colors to apply to controls
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the playlist from its JSON file; the maximum age in milliseconds is
     * passed along for the manager to apply.
     */
    private void loadPlaylist(long expirationPeriodInMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.LOAD", null, this, Radio71070_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71070_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriodInMillis);
        startService(serviceIntent);
    }

    /**
     * Tints the control bar. An argument of -1 means "read the text color from the toolbar theme";
     * any other value is used directly as toolbarThemeColor.
     */
    private void applyThemeColors(int colorWas) {
        // If the theme attribute resolves to 0, toolbarThemeColor keeps its previous value.
        if (colorWas == -1) {
            int themeFromStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeFromStyle != 0) {
                colorWas = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeFromStyle));
                this.toolbarThemeColor = colorWas;
            }
        } else {
            this.toolbarThemeColor = colorWas;
        }
        // The text color starts as the theme color and becomes the theme's accent when the theme
        // exists; it is stored, while the tinting below uses toolbarThemeColor.
        this.toolbarTextColor = this.toolbarThemeColor;
        int themeFromStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeFromStyle != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeFromStyle), this.toolbarThemeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text get the
        // same color; missing views are skipped.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarThemeColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colors from the toolbar swatch; -1 for the background keeps the current control bar
     * background.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // A text color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(toolbarTextColor);
    }

    /**
     * The list position is stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service if no bind is done or pending, registers the three receivers, and
     * then refreshes the control bar. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action and BIND_AUTO_CREATE create the service if needed; serviceBinding
        // blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them. The null checks avoid registering twice, since onStop nulls each one after
        // unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateTrackUi();
    }

    /**
     * The time view is looked up on first use and cached until onStop.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * A null URL counts as not new, so it is treated like the last failed URL and no lookup is
     * made.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Refreshes title, time and buttons, but only when the service plays this playlist.
     */
    private void updateTrackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only while no title view is cached, as after playTrack or
                // onStop nulls it; afterwards broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String time = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending update is removed before posting, so only one progress chain
                        // runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when the service plays and holds this playlist; in every
     * other case play is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if ((playButton == null)) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ((playButton != null)) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ((pauseButton == null)) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ((pauseButton != null)) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a refresh item yet, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if ((refreshMenuItem != null)) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored request is dropped even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if ((refreshMenuItem != null)) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText keeps the shown title so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Step two of setting a sound: saves the operation and index, then checks
     * WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at once and the pending request
     * cleared; otherwise a rationale dialog or a direct system request follows, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int operation, int trackIndex) {
        this.pendingRequestType = operation;
        this.pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // On API levels before 23 checkSelfPermission reports install-time permissions as granted,
        // so such devices go straight to the else branch.
        if ((ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
            // When a rationale is due, the app's own confirm dialog comes first; cancel or back
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the field, since the click
                                        // happens later; the field still holds the operation
                                        // unless another request replaced it.
                                        ActivityCompat.requestPermissions(Radio71070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The operation value is the request code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, operation);
            }
        } else {
            // Operations other than the three sound types set nothing but still clear the pending
            // request.
            switch (operation) {
                case PERMISSION_DIALOG_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_DIALOG_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_DIALOG_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Step one for devices needing write-settings access: a confirm dialog, then the system screen
     * for this package, whose result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int operation, int trackIndex) {
        this.pendingRequestType = operation;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package URI opens the settings page of this app instead of
                                // the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier levels report true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Control bar buttons. Play, pause and stop talk to the service. Previous and next move the
     * service when it plays this playlist, and otherwise only move the local playlist cursor and
     * redraw; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View button) {
        if ((button == null)) {
            return;
        }

        int id = button.getId();
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // when there is no playlist.
        if (id == R.id.play) {
            if ((audioService != null)) {
                // Set the playlist to use and start playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index is whatever getCurrentIndex returns, passed as it is.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", startIndex);
                serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio71070");
            }
        } else if (id == R.id.pause) {
            if ((audioService != null)) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if ((audioService != null)) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // The service is asked only when it holds this playlist; otherwise just the
            // highlighted row moves.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if ((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist or
            // mode the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the local current index, then sends the service a play intent for that index with this
     * playlist. Nothing is sent when the adapter has no item at that index or there is no service.
     */
    private void playTrack(int index) {
        if ((playlist != null)) {
            // The local index changes even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so an index the adapter cannot resolve stops the
        // play request.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Nulling the cached title view makes the next updateTrackUi write the new track's
            // title.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackUi();
            }
        }
    }

    /**
     * Final step of setting a sound. It requires mounted external storage and a valid, non-live
     * item, and a phone radio for ringtones, showing a toast when any check fails. It then starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Anything but MEDIA_MOUNTED, including read-only media, stops here.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((playlist != null)) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if ((item != null)) {
                // Live streams cannot be set, and ringtones need telephony; each case shows its
                // own toast.
                if ((item.type.isLiveStream())) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The folder is passed so the service can locate asset files the same way the info
                // lookup does.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // We'll assume true if we can't get a manager
        boolean hasTelephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Label of a sound type for toast text; any type but the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            // The callers here pass only the three types, so this branch is not reached from them.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(labelId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and clears cached views. The elapsed time is
     * left visible and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so its saved copy is not overwritten by one it is
        // still producing.
        if (playlistExpandable && !Radio71070_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        //unbind from service
        if(serviceBound) {
            // Both flags are cleared so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These view caches are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // The progress chain and the blinking are stopped, and the time is left visible whatever
        // blink phase it was in.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if ((activeTask != null)) {
            activeTask.cancel(true);
            activeTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name in preferences, and
     * toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if ((audioService != null)) {
            audioService.setRepeatMode(mode);
        }
        if ((playlist != null)) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor ed =  prefs.edit();
            if ((ed != null)) {
                ed.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously.
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * Ends a stream lookup: clears the task fields at once, then on the main thread swaps the
     * progress dialog for the info dialog. Failed or empty info shows just the item title; artist,
     * album and year are always blanked for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Cleared before the post so a cancel or save in between sees no lookup running.
        activeTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcast;

                    // Only real stream info is formatted; StreamInfo.empty() is compared by
                    // identity.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // A current song is placed under the station title after a blank line.
                        // Example: station "Jazz" and song "Blue" give "Jazz", an empty line, then
                        // "Blue".
                        if (streamInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + newLine +
                                    newLine + streamInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Statistics block: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        StringBuilder sb = new StringBuilder()
                                .append(getString((streamInfo.online != 0)
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // After a failure the listener stored this URI in lastBadHtml before calling,
                    // so failed lookups are tracked with the invalid label.
                    if (isNewBadHtml(audioItem.uri)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A single Toast is reused, so quick repeated messages replace its text instead of queueing
     * new toasts.
     */
    private void showMessage(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if ((toast == null)) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ((toast != null)) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIOFRAGMENT_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the local playlist and to the service's playlist, which can be a
     * different object, and is then stored in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if ((playlist != null)) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if ((pl != null)) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor ed = prefs.edit();
            if ((ed != null)) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * The local playlist's mode wins, then the service's, and SEQUENTIAL is the fallback when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if ((mode == null)) {
            if ((playlist != null)) {
                return playlist.shuffleMode;
            } else if ((audioService != null)) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and runs pending
     * auto-play once the service is there.
     */
    private void refreshList() {
        if ((recyclerView == null)) {
            return;
        }

        // The first call creates the adapter with the radio row layout; later calls only swap its
        // playlist.
        if ((recyclerView.getAdapter() == null)) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71070));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ((playlistAdapter != null)) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved first visible row comes from saveListState; 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ((prefs != null)) {
            int index = prefs.getInt(SAVE_LIST_INDEX, 0);
            if ((layoutManager != null)) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits when the service is missing; onServiceConnected repeats these checks.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a specific index, auto-play happens only when pending, and the early
                // return leaves the flag as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; it only compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * doInBackground dereferences this reference at once, so it has to be assigned before
         * execute.
         */
        Radio71070 activity;

        /**
         * Runs off the main thread and walks the playlist until done or cancelled. For each item
         * tracked by the cache service it checks the recorded download against the file on disk,
         * re-queues queued downloads when allowed, and marks items stopped when they no longer
         * play. The item the service plays gets its live status.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean onWiFi = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();
                if ((activity.audioService != null)) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in, and
                    // the playingThis checks below keep it from being marked.
                    AudioItem playingTrack = playingThis
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    for (int i = 0; (i < total && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ((item != null)) {
                            String cacheKey = item.uri;
                            boolean isSameTrack = item.matches(playingTrack);
                            // Only items the cache service already tracks are reconciled; others
                            // are skipped apart from the live-status step.
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                // The file is checked only on WiFi with a file name set. Elsewhere
                                // cachedFileExists stays false, and the downloaded flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (onWiFi && (activity.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                        String path = activity.cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED state without the flag: the flag is set when the
                                    // file exists, and the state goes to NONE otherwise.
                                    boolean cachedFileExists = false;
                                    if (onWiFi && (activity.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                        String path = activity.cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again while downloads are allowed, but
                                // only downloadable non-live ones.
                                if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState
                                        == CacheItem.CacheState.STREAMING))) {
                                    // A PLAYING or STREAMING item that is not the service's
                                    // current track on this playlist is set to STOPPED.
                                    if (!playingThis || !isSameTrack) {
                                        activity.cacheService.setStatus(cacheKey,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED; a stopped service leaves it as it is.
                            if ((playingThis && isSameTrack)) {
                                if ((activity.audioService.isPlaying())) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks above run, with the same rules.
                    int total = activity.playlist.size();
                    for (int i = 0; (i < total && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ((item != null)) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (onWiFi && (activity.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                        String path = activity.cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = false;
                                    if (onWiFi && (activity.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                        String path = activity.cacheService.getCachedPath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag travels as a Boolean and is unboxed in onPostExecute.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ((adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts are ignored unless the service plays this playlist, so another screen's
     * playback does not change this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs for every action, including errors.
            boolean isPlayingThis = isPlayingCurrentPlaylist();
            if (!isPlayingThis) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets position and time, shows play, stops blinking and clears the
                    // title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track text is kept; any other title is blanked.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if ((audioService != null)) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((seekBar != null)) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateTrackUi();
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows play and starts the blinking time; Playing and Preparing stop
                    // it and leave the time visible.
                    case Paused: {
                        updatePlayButtons(false);
                        if ((blinker != null)) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The list is redrawn after any state change so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ((adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if ((seekBar != null)) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title shows no_track. Example: stopped with the title "Song A" turns
                // the incoming "Song B" into "".
                String msg = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if ((msg != null)) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reacts to the manager's results. Load and expand both replace the local playlist with the
     * manager's current one, reset repeat to OFF, keep the shuffle mode, and hand it to the
     * service when the service had none or the same one. A failed load triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist before it is replaced: true when the
                // service has no playlist or the same one.
                samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // Repeat goes back to OFF on each load, while shuffle keeps the mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio71070_PlaylistManager.getCurrentPlaylist();
                if ((thisPlaylist != null)) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved back through the manager at once.
                    savePlaylist();

                    // The service's playlist is replaced again here, besides the handover in
                    // applyPlaylist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateTrackUi();
                    // A paused service on this playlist resumes the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without the save, since expandPlaylist already asks
                // the manager to save after expanding; the spinner stops either way.
                samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio71070_PlaylistManager.getCurrentPlaylist();
                if ((thisPlaylist != null)) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before refreshList so the restored current index is in
                    // place when the list is drawn.
                    applyPlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; loading and saving errors change
                // nothing here.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if ((statusText != null)) {
                    // PlaylistStatus.valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. A fresh playlist with
     * name, source, modes and id is published as the manager's current playlist before the service
     * starts; the intent carries the resource ids and the file name, and asks for a save
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71070_PlaylistManager.class);
        // The builder sets the same fields as in onCreate but gets no resource arrays here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio71070_PlaylistManager.setCurrentPlaylist(builder.build());

        // Files, titles, descriptions and types are passed as array resource ids.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71070_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71070_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71070_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71070_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71070_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service already plays it
    private void applyPlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // The callers assign the field just before this call, so this.playlist and the
                // parameter are the same object here.
                if (!existingPlaylist.matches(this.playlist)) {
                    // A service playlist that neither matches nor isSameAs the new one belongs to
                    // something else, and the method returns without any handover.
                    if (!existingPlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Try to restore the current track index
                    int index = existingPlaylist.getCurrentIndex();
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI. Example: service at index 4 with an item now found
                    // at index 6 gives 6.
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if ((index == -1)) {
                                index = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playlist takes over the service's state, so the rows show the right play
                // state.
                playlist.playerState = audioService.getState();
            }
            // The service gets the new playlist in every case that reaches here, including when it
            // had none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves through the manager. The intent carries only the file name; the playlist itself is
     * published through setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.SAVE", null,
                this, Radio71070_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71070_playlist.json");
        Radio71070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * True only when both exist and the service's playlist isSameAs the local one; most player
     * actions key off this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, plus the player state
     * name and current index when a playlist exists.
     */
    private void saveListState() {
        if ((layoutManager != null)) {
            // Returns -1 when no row is fully visible, as in an empty list, and that becomes 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ((prefs != null)) {
                SharedPreferences.Editor editor = prefs.edit();
                if ((editor != null)) {
                    editor.putInt(SAVE_LIST_INDEX, itemIndex);
                    if ((playlist != null)) {
                        // Reads playerState.name() on the playlist's stored state.
                        editor.putString(SAVE_STATE, playlist.playerState.name());
                        editor.putInt(SAVE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
