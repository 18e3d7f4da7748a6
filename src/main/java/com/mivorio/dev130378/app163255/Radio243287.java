/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * Commands go to the service as start intents, and the controls update from the service's local
 * broadcasts. The playlist is either built here from resource arrays or loaded, expanded and saved
 * by Radio243287_PlaylistManager, which answers by broadcast; each loaded list is merged into the
 * service's list. onStart binds the service and registers three receivers, and onStop undoes both,
 * so broadcast-driven UI updates only happen between them. Track info goes through the managed
 * dialog pair: setting pendingItem and showing the progress dialog starts a background fetch whose
 * result fills the trackInfo fields and opens the info dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * An activity for playing audio.
 */
public class Radio243287 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Track list view. updateTrackList gives it a PlaylistAdapter, and later code casts its
     * adapter back to PlaylistAdapter or calls notifyDataSetChanged on it to redraw rows after
     * playback changes.
     */
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state. The stop handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Returned by onOptionsItemSelected for every item this activity handles itself.
     */
    private static boolean defaultFlag = true;
    /**
     * The activity's own playlist; null until it is built in onCreate or delivered by the playlist
     * manager. onServiceConnected can swap it for the service's copy when both describe the same
     * list, and it is then the very object the service plays.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate fills it from AppNameResolver.resolveId, and the share
     * actions pass it back to getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Ringtone request kept while permission dialogs or the system settings screen are open. Type
     * and track are stored together, and -1 in either means no request is pending. Each outcome
     * path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Ids for the managed dialogs. Showing DIALOG_PROGRESS is what starts a track-info fetch in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * One toast is reused so that a new message replaces the text on screen instead of queueing
     * behind the old one.
     */
    private Toast messageToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * ARGB colours used until applyToolbarTheme resolves the theme's text and accent colours.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending. Cleared with audioServiceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * when it is false.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    /**
     * Service taken from the binder on connection. onServiceDisconnected and onStop leave it set,
     * so later calls may still reach the service object. Only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Gates for the ringtone, notification, alarm and share entries in the per-track context menu
     * and for their handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconVisible = true;
    /**
     * Visibility the next blink tick applies to the time text; each tick flips it.
     */
    private boolean timeBlinkOn = false;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Handler created with the activity, so it runs posted work on the main thread. Background
     * info callbacks post their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int rotation = -1;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1 meaning none.
     * autoPlayPending asks for track 0 instead. Both are consumed by whichever of
     * onServiceConnected or updateTrackList first finds both the playlist and the service present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when a non-configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Shared by all instances of this activity; isParentReachable queries it.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    /**
     * Refresh action in the options menu, or null when the menu has not been created or the
     * refresh item was removed. showRefreshSpinner and hideRefreshSpinner act on it only when it
     * is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * shows the spinner once the item is available. The flag is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshAvailable;
    /**
     * Whether the resource track list needs expanding by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Contents and visibility of the track info dialog. They are filled before
     * showDialog(DIALOG_TRACK_INFO), read in onPrepareDialog, and saved and restored so the dialog
     * shows the same data after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched and pendingTask is the running fetch.
     * Cancelling the progress dialog or destroying the activity cancels the task. lastBadHtml is
     * compared with a live stream's uri to skip the network query.
     */
    AudioItem pendingItem;
    TrackInfoTask2 pendingTask;
    volatile String lastBadHtml;

    /**
     * Looked up lazily; onStop clears it, and the Stopped handler finds it again.
     */
    private SeekBar seekBar;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask activeAudioAsyncTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls and restarts the blink if this
        // list is paused. It then reconciles lists: an empty service list gets this activity's
        // list, and an equal list is adopted so index and state match. A service busy with another
        // list is left alone. Pending autoplay runs last because it needs both the service and the
        // playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            // A paused track shows a blinking time, as the Paused broadcast does; this catches a
            // pause that happened while the activity was not listening.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // The service has nothing to play, so this activity's list becomes its list
                // without starting playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The audio service doesn't have a playlist, so set from this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Same playlist: take over the service's copy
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();
                    if (ra != null) {
                        ra.setPlaylist(audioPlaylist);
                    }
                }

                // A specific track only plays when the service is stopped, or paused on another
                // list. For example, with AutoPlayTrack 2 and the service paused on a different
                // station, track 2 starts; paused on this list, nothing starts. The request is
                // cleared either way so it cannot fire later.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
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
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio243287_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeAudioAsyncTask = null;
        }
    };

    /**
     * Each tick swaps the time text between visible and invisible. It is started when playback
     * pauses and stopped on Preparing, Playing, Stopped and in onStop, which also forces the text
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reads the playback position, with -1 meaning no position, and shows it as text and on the
     * seek bar when one exists. It posts itself again after 1000 ms only while the service reports
     * playing, so the chain ends by itself once playback stops. refreshPlaybackUi removes any
     * queued copy before posting, which keeps a single chain running.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    // While the player is still playing, call self again after 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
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
     * Builds the share text for one item. With a title, album, artist and year are added in
     * brackets, separated by commas, and a shareable item's uri follows after a space. For
     * example, title "Morning", no album, artist "Artist" and year "1999" give "Morning (Artist,
     * 1999)". Without a title the text is the uri, or empty when there is none. The text is always
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            } else {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Only the fields present are joined. Album alone gives "(Album)", and album with
                // year gives "(Album, Year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += trackAlbum;
                        if (hasArtist) {
                            title += ", " + trackArtist;
                        }
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        title += trackArtist;
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        title += trackYear;
                    }
                    title += ")";
                }

                text = title;
                // The uri is added only for shareable items, and only on the titled branch.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's list; any other list's broadcasts are ignored. STATE_CHANGED drives buttons, time
     * and blink, POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows the error text as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                android.support.v7.widget.RecyclerView.Adapter adapter;
                // The STATE extra must hold an AudioService.PlaybackState name; valueOf throws for null or
                // unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // A new track is starting: the title comes from the service, the time is reset
                    // to 0:00 and held visible, and the pause button is shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress chain, which had
                        // stopped once playback stopped.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // The blink marks the paused time until playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it holds real text. A null status or the
                        // no_track message is left as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so that per-track controls follow the
                // new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPos;
                if (seekBar != null) {
                    seekPos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title holds
                // real text, the incoming text is replaced by an empty string, so a stopped player
                // keeps a blank title instead of the track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Stores the request first so that the asynchronous permission callbacks know which track and
     * type to apply. With storage permission granted it applies at once: types 1, 2 and 3 set
     * ringtone, notification and alarm, and any other value only clears the request. Otherwise it
     * explains first or asks directly, and the type becomes the permission request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int relTrack) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = relTrack;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale should be
            // shown; its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can switch on 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Radio243287.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel, or any other button, drops the stored request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(relTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(relTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(relTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and select the ringtone kind for the stored
     * track. The length check covers an empty result array. The stored request is cleared after
     * every result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * null any non-null uri gives true. onPrepareDialog uses it to decide whether to query a live
     * stream or show the item's own info.
     */
    private boolean isNewBadHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    /**
     * Can be called from background callbacks, so it clears the pending fetch state at once and
     * does the dialog work on the main thread. With no stream data the title is the item's title
     * and the stream section is blank. Otherwise the current song is added under the title and a
     * status block is built. Artist, album and year are cleared because streams give none.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismisses the progress dialog and discards it, so the next showDialog
                    // creates it afresh.
                    removeDialog(DIALOG_PROGRESS);
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        int listenerCount = streamInfo.currentListeners;
                        int maxListeners = streamInfo.maxListeners;
                        int peakListeners = streamInfo.peakListeners;
                        int peerCount = streamInfo.uniqueListeners;
                        String online = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        int bitrate = streamInfo.bitrate;
                        // For example, title "Station" and song "Tune" become "Station", two line
                        // separators, then "Tune". An empty song leaves just "Station".
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title);
                        // The status block has one line each for online state, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = online + nl +
                                getString(R.string.metadata_current_listeners, listenerCount, peerCount) + nl +
                                getString(R.string.metadata_peak_listeners, peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, maxListeners) + nl +
                                getString(R.string.metadata_bitrate, bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    boolean is7Html = isNewBadHtml(item.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", is7Html ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Maps the RingtoneManager types to their display labels for error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityTypeForAnalytics = "Radio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which returns early
     * when the adapter has no item there.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio243287");
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, with the "material" key, whether the parent screen can be
		// reached.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243287_activity_title);
	}

	/**
	 * A textColor of -1 means the colour is read from the toolbar_theme attribute; if that
	 * attribute is missing, the previous colour stays. Because opaque white is also -1 as an int,
	 * a white contrast colour takes the theme path too. The toolbar colour is the theme's accent
	 * colour, or the text colour without a theme. The play, pause and stop icons and the title and
	 * time texts are then recoloured.
	 */
	private void applyToolbarTheme(int textColor) {

        if (textColor != -1) {
            this.textColor = textColor;
        } else {
            int navTextThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (navTextThemeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, navTextThemeAttr));
                this.textColor = textColor;
            }
        }

        int toolbarColor = this.textColor;
        int navThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (navThemeAttr != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, navThemeAttr), this.textColor);
        }
        this.toolbarColor = toolbarColor;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the text colour.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so the saved state keeps the text even while the view
        // cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // Lazy lookup; onStop does not clear this view, so it is reused across restarts.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Does nothing unless the service plays this activity's list. The title is rewritten only when
     * trackTitleView is null, which playTrack and onStop use to mark the title as needing a
     * refresh. A position of -1 shows 0:00. While playing, the progress chain is restarted with
     * any queued copy removed first, so two chains never run.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the activity's list to the position before checking the adapter, so the index changes
     * even when there is no item to play. The list is then handed to the service and a play intent
     * carries the index. Nothing is sent before the service has connected. Clearing trackTitleView
     * makes the next refresh take the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // An unbound service is bound with the same play intent; onServiceConnected then
            // refreshes the controls.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type. For example, choosing an
     * alarm sound on a live stream shows the unable_to_set_live_stream toast with the alarm label.
     */
    private void setRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state and reads the launch autoplay request. It then picks
        // how the playlist is obtained: load from the manager, build from resources, or wait for a
        // manager already working. Service binding and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243287_activity_title);

        boolean needListRefresh = false;

        // The control bar comes from a stub. It is inflated before the buttons are looked up so
        // that views from radio_controls can be found by id.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNameResolver.resolveId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted by recreation. needListRefresh
            // then forces a fresh load below.
            if (pendingItem != null) {
                needListRefresh = true;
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
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreating the activity (for example on
        // rotation) does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three paths. With the manager idle and the list expandable, the saved list is loaded.
        // With the manager idle and nothing to expand, the list is built here from resources. With
        // the manager busy, its broadcasts deliver the list later.
        if (!Radio243287_PlaylistManager.isLoadingOrExpanding(this)) {
            // Potentially need to expand
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243287_track_types, R.array.Radio243287_track_files);
            if (playlistExpandable) {
                // Age 0 forces a reload while track info is pending or shown; otherwise a saved
                // list up to 86400000 ms (24 hours) old is accepted.
                refreshAvailable = true;
                // Load the expanded playlist, forcing a reload while track info is pending or shown
                loadPlaylist(showingTrackInfo || needListRefresh ? 0L : 86400000L);
            } else {
                // Create a new playlist manually
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio243287/radio_playlist_163255_130378_243287";
                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                builder = builder.fromResources(this, R.array.Radio243287_track_files, R.array.Radio243287_track_titles, R.array.Radio243287_track_descriptions, R.array.Radio243287_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate both playlist and audioService are still null, because binding only
                // starts in onStart, so this resolves to SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's name, the same id refreshPlaylist gives the list it
                // seeds.
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // The playlist manager has a playlist.
            if (savedInstanceState == null) {
                // Ensure that these flags are in the right state
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243287_track_types, R.array.Radio243287_track_files);
                // A fresh launch while the manager is busy recomputes the flags that would
                // otherwise come from saved state.
                refreshAvailable = playlistExpandable;
            }
            if (Radio243287_PlaylistManager.isExpanding(this)) {
                // Expansion in progress
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display rotation at creation time.
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme read the colours from the theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same container when the delayed load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved JSON list if it is younger than maxAgeMillis. The answer
     * comes as PLAYLIST_LOADED, handled as a new list, or PLAYLIST_NOT_LOADED, which starts an
     * expansion through refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.action.LOAD", null, this,
                Radio243287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio243287_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats a restored item as an interrupted
        // fetch.
        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll position and the player state in the activity's preferences
        // whenever the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch, allowing it to be interrupted, and drops the pending item
        // before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed when the icon is
        // hidden. The refresh item is kept only for expandable lists. A spinner requested before
        // the menu existed is shown here now that the item is available. The final call goes to
        // the parent's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareIconVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is re-read on every menu creation and cleared when the item is removed,
        // so spinner calls never touch an item from an old menu.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and discards the dialog.
                // With no task running the dialog is simply cancelled.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each showing of the progress dialog starts a fetch for pendingItem. Live streams
            // query the stream unless the uri equals lastBadHtml; assets use AssetInfoTask;
            // anything else uses RemoteInfoTask. The result closes this dialog through
            // showTrackInfo. With no item the dialog is just dismissed.
            case DIALOG_PROGRESS:
                // Captured as final for the callbacks, since showTrackInfo clears pendingItem
                // before they finish.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams: query the stream's status page
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.ExpandListener streamInfoListener = new StreamInfoTask.ExpandListener() {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // showTrackInfo posts to the main thread, so this may run on
                                    // the task's thread.
                                    showTrackInfo(item, streamInfo);
                                }

                                public void onCancel(String message) {
                                    // Cancellation is only logged here.
                                    Analytics.trackEvent("Radio", "Show Track Info", "Cancel");
                                }

                                /**
                                 * The task then gives onStreamInfo an empty result, which shows
                                 * the item's own info.
                                 */
                                @Override
                                public void onError(String message, int errorCode) {
                                    Analytics.trackEvent("Radio", "Show Track Info", "Error (" + message + ")");
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            // Kept so that progress-dialog cancellation and onDestroy can cancel
                            // the query.
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // A null uri, or one equal to lastBadHtml, skips the network and shows
                            // the item's own info with an empty stream section.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        // Live streams never reach the file-metadata fetch below.
                        return;
                    }
                    pendingItem = item;
                    MetadataListener trackInfoListener = new MetadataListener() {

                        @Override
                        public void onMetadata(final TrackMetadata trackMetadata) {
                            // The file's tags fill artist, album and year; tags that could not be
                            // read leave them blank.
                            pendingTask = null;
                            // Cleared before posting, so cancelling during the post finds no task
                            // to cancel.
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        // A null result leaves all three fields blank.
                                        trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
                                        trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
                                        trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }

                        public void onCancel(String message) {
                            pendingTask = null;
                            pendingItem = null;
                            // The callback may arrive off the main thread, so the dismissal is
                            // posted to it.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });

                            Analytics.trackEvent("Radio", "Show Track Info", "Cancel");
                        }

                        public void onError(String message) {
                            // An error falls back to the item's own title and description with no
                            // stream section.
                            showTrackInfo(item, StreamInfo.empty());
                            Analytics.trackEvent("Radio", "Show Track Info", "Error (" + message + ")");
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty. For
                    // example, folder "radio" and uri "a.mp3" open "radio/a.mp3". If the asset
                    // cannot be opened as a descriptor, the IOException path dismisses the
                    // progress dialog and shows the item's own info.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String audioFilePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioFilePath = folder + "/" + audioFilePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFilePath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Anything that is neither a live stream nor an asset is read from its uri by
                    // RemoteInfoTask with the same listener.
                    RemoteInfoTask fileInfoTask = new RemoteInfoTask(trackInfoListener);
                    pendingTask = fileInfoTask;
                    fileInfoTask.execute(item.uri);
                } else {
                    // Without an item there is nothing to fetch; the progress dialog is dismissed
                    // and the failure is logged.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            // Fills the info view from the trackInfo fields. An empty title shows
            // track_has_no_title. Artist, album, year, stream status and description each show
            // heading, divider and text when the value is non-empty and hide all three with GONE
            // otherwise, so empty sections take no space.
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog was dismissed or its view was never created.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scroll back to where the user previously was
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known. It is only restored when a
                            // description is shown.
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown, and play hidden, only when the service is playing this activity's list.
        // For example, while the service plays another station, this screen shows the play button.
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int palette_color, int contrast_color) {
        int color = palette_color;
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(contrast_color);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; the toast is created once and its text replaced for
        // later messages.
        if (msg != null && msg.length() > 0) {
            if (messageToast == null) {
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (messageToast != null) {
                messageToast.setText(msg);
                messageToast.show();
            }
        }
    }

    private void savePlaylist() {
        // The list is placed in the manager's shared slot before the save request starts, so that
        // the manager saves this list. The manager answers with PLAYLIST_SAVED, which the receiver
        // ignores.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.action.SAVE", null, this,
                Radio243287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio243287_playlist.json");
        Radio243287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode finalRepeatMode, String promptMessage) {
        // Applied to the service, the activity's list and preferences, so the choice takes effect
        // now and is stored. A message is shown only when given.
        if (audioService != null) {
            audioService.setRepeatMode(finalRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = finalRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", finalRepeatMode.name());
                editor.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0) {
            showToast(promptMessage);
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for repeat and shuffle choices, separate from the per-activity
        // preferences used for scroll position.
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: the activity's list, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode finalPlaylistMode, String promptMessage) {
        // The service's list may be the same object as the activity's; setting both covers the
        // case where they differ. The choice is committed to preferences at once.
        if (playlist != null) {
            playlist.shuffleMode = finalPlaylistMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = finalPlaylistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", finalPlaylistMode.name());
                editor.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0) {
            showToast(promptMessage);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Most UI updates are gated on this: both objects must exist and the service's list must
        // be the same list as this activity's.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant; earlier versions need
        // no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks the request up from there, and cancel
     * or dismiss drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One listener handles both buttons, so callers tell OK from Cancel by the button constant
     * passed to onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
                listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1) {
                        if (pendingPermissionTrack != -1) {
                            setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                        }
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries count as handled only when a playlist exists. The shuffle entries leave
        // handled false, so they also reach super.
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // With a track in the service, the text is listening_to with the service's
                // now-playing text, skipping empty and no_track, followed by the uri of a
                // shareable current item. Otherwise the activity's current item is used. When
                // nothing is found the app name fills the text.
                handled = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppNameResolver.getAppName(Radio243287.this, defaultColor);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio243287.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Scrolls so that the service's current track is the top row; otherwise a toast
                // says there is none.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll position and player state before the list is rebuilt by
                // expansion.
                savePlaybackState();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio243287");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return defaultFlag;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(Radio243287.this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track
     * when the service was playing another list.
     */
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        // Only the item lookup is needed when the service's current track is not where its own
        // index says. The loaded list then gets the index of the track actually playing, matched
        // by item first and by uri second. For example, a playing track that moved from index 2 to
        // 5 in the new list gets index 5. The service's playback state is copied across and the
        // loaded list replaces the service's list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service list differs from the list passed in and is not the same list
                // as the loaded one, the service is playing something else and is left untouched.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int playingTrack = audioPlaylist.getCurrentIndex();
                    if (playingTrack == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        // Look up the track actually playing in the new list
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingTrack = loadedPlaylist.indexOf(playingItem);
                            if (playingTrack == -1) {
                                playingTrack = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded list's own index.
                    if (loadedPlaylist.isValidIndex(playingTrack)) {
                        loadedPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Pass new status on
                loadedPlaylist.playerState = audioService.getState();
            }

            // Replace the whole list
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist loadedPlaylist = null;

            if ("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList = false;
                // Decided against the old list, before it is replaced: the service counts as
                // playing this list when it has none or the same one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisList = true;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the previous list's shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                loadedPlaylist = Radio243287_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeWithServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();

                    if (playingThisList) {
                        // playingThisList requires audioService, so it is not null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist afresh
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No save here; the expansion intent already asks the manager to save afterwards.
                boolean playingThisList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisList = true;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                loadedPlaylist = Radio243287_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeWithServicePlaylist(playlist);

                    updateTrackList();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The status extra must name a PlaylistStatus value; valueOf throws for any
                    // other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the spinner shows now and progressRunning stays false. Without
     * it, progressRunning is set so that onCreateOptionsMenu shows the spinner later. For example,
     * calling this from onCreate, before the menu exists, only sets the flag.
     */
    private void showRefreshSpinner() {
        boolean startRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }
        progressRunning = startRefresh;
    }

    private void hideRefreshSpinner() {
        // Also clears the deferred request, so a menu created later shows no spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void updateTrackList() {
        // The adapter is created on first call; after that only its list is swapped. The scroll
        // position saved by savePlaybackState is restored. Pending autoplay then runs with the
        // same rule as onServiceConnected, so it fires in whichever of the two sees both the list
        // and the service first.
        if (recyclerView == null) {
            return;
        }
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio243287));
        } else {
            PlaylistAdapter ra = (PlaylistAdapter) adapter;
            if (ra != null) {
                ra.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // justLoaded is true when the service already has this list; a paused service on
                // the same list is not restarted.
                boolean justLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !justLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean justLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !justLoaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // list's player state name and current index, in the per-activity preferences.
        // updateTrackList reads listIndex back to restore the scroll.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == android.support.v7.widget.RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // A device without a phone radio reports PHONE_TYPE_NONE. If the telephony service is
        // unavailable, telephony is assumed present.
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyAvailable = true;
        if (tManager != null) {
            int phoneType = tManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAvailable = false;
            }
        }

        return telephonyAvailable;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Requires the cache service and a non-empty name, then checks that the cached path exists
        // on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it. It then
        // cancels cache work, unbinds and resets bindRequested so that onStart binds again,
        // unregisters and clears the receivers, and stops the progress chain and the blink.
        // audioService is kept.
        super.onStop();

        if (playlistExpandable && !Radio243287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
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
        // Clearing the title view both forces a fresh lookup and marks the title for rewriting in
        // refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 19:
                // Delete cached copy
                if (playlist != null) {
                    // With a bound cache service the file is deleted directly; otherwise the
                    // deletion is sent as a start intent.
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                    Radio243287.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams are queued.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    Radio243287.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11:
                // Download and enqueue playback
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched with,
                        // and reusing, another whose intent differs only in extras.
                        int requestCode = IdGenerator.next();
                        Intent intent = makePlayIntent(Radio243287.this, playlist, position, selectedItem.title);
                        PendingIntent playIntent = PendingIntent.getService(Radio243287.this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // The PendingIntent plays the track once its download is done.
                                // Without a bound cache service the same request is sent as a
                                // start intent with the autoplay extras.
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Radio243287.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Leaves the switch without logging a play event.
                            break;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio243287");
                    }
                }
                break;
            case 13:
                // Cancel download (and remove from queue if it is currently queued)
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243287");
                break;
            case 16:
                // Pause.
                if (audioService != null && playlist != null) {
                    // Acts only when the service is playing this list and this row is its current
                    // track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio243287.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio243287.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset progress for this track. This will allow playback to restart from the beginning.
                boolean needsRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // For the current track the player is also reset. Other tracks only have
                        // their stored progress set to 0, which needs the cache service.
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        // Refresh display to allow Play button to show
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    // The fetch starts in onPrepareDialog when the progress dialog is shown.
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 1:
                // The write-settings grant is checked first; storage permission is checked
                // afterwards in setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RingtoneManager.TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // The value 3 travels on as the pending type and later as the permission
                        // request code.
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // A missing item or missing playlist shows a toast and starts no share.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        int flags = Toast.LENGTH_LONG;
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String message = getNowPlayingText(item2);
                            if (message.length() == 0) {
                                String appName = AppNameResolver.getAppName(Radio243287.this, defaultColor);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(Radio243287.this, R.string.error_could_not_get_selected_item, flags).show();
                        }
                    } else {
                        Toast.makeText(Radio243287.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds an AudioService play intent with the track index, player type, playlist id, the
     * manager's action prefix and an optional title. A PendingIntent for the manager's load
     * request is attached so the list can be loaded before playing. It is used for
     * download-then-play.
     */
    private static Intent makePlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = null;

        // Play
        intent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio243287_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
        }

        // Load playlist
        Intent loadIntent = Radio243287_PlaylistManager.createLoadIntent(context, "Radio243287_playlist.json");
        // Its own request code keeps this PendingIntent separate from the play PendingIntent and
        // from earlier ones.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);

        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    @Override
    protected void onRestart() {
        // For expandable lists the ad is refreshed. An EXPANDED status starts a new expansion, and
        // a SAVED status reloads the saved list with a 24-hour age. Other statuses need nothing
        // here.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio243287_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Cache expiry period is 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    private void refreshPlaylist() {
        // Seeds the manager's shared slot with a list carrying this activity's name, id and modes,
        // built without fromResources. The intent passes the four resource arrays to expand, the
        // file name, and a request to save when finished. The spinner runs until PLAYLIST_EXPANDED
        // or an expansion error arrives.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio243287_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio243287/radio_playlist_163255_130378_243287";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio243287_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243287_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243287_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243287_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243287_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio243287_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    @Override
    public void onClick(View view) {
        int id = -1;
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }

        if (id == R.id.play) {
            if (audioService != null) {
                int index = 0;

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio243287.this,
                        audioService.getClass());
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243287");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio243287.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio243287.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio243287.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio243287.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or repeat mode counts as OFF, so the next tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache records with files on disk and with playback, and reports whether anything
     * changed. A track marked downloaded loses the flag when caching is off or its file is gone. A
     * DOWNLOADED state without the flag gets the flag, or NONE when the file is unusable. The
     * activity field must be set before execute, because doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio243287 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            String url;
            int cnt;
            AudioItem item;
            boolean isCurrent;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached copies count only on Wi-Fi; a separate check decides whether queued
                // downloads may resume.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list playing, the empty item matches nothing, so no track
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    cnt = activity.playlist.size();

                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        url = item.uri;
                        isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.downloaded) {
                                if (!cacheEnabled || !activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Re-queue downloads that were waiting
                            CacheItem.CacheState status = ci.state;
                            // A QUEUED track is queued again when downloads are allowed. PLAYING
                            // or STREAMING states left on tracks that are not current become
                            // STOPPED.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } // Also reset other playback states if the track is not current
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state is taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState cacheState = null;
                            if (activity.audioService.isPlaying()) {
                                cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                activity.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag reconciliation runs.
                    cnt = activity.playlist.size();

                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        url = item.uri;

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.downloaded) {
                                if (!cacheEnabled || !activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
