/*
 * Shows a list of audio tracks and live streams and drives their playback through a bound
 * AudioService, which it also commands by starting the service with action intents. The playlist
 * is built straight from resource arrays, or, when it must be expanded, loaded or expanded by the
 * Radio5559_PlaylistManager service, whose result arrives as a local broadcast. The shared
 * playlist field is replaced by those broadcasts, may be adopted by the service, and is read by
 * almost every UI method; isPlayingThisPlaylist decides whether service events apply to this
 * screen. The service binding and the three receivers are set up in onStart and released in
 * onStop, and the receivers update the title, time text, seek bar and play/pause buttons.
 * Context-menu actions carry the track position as the menu item id and the action as the group
 * id. Setting a track as a system sound goes through write-settings and storage-permission steps
 * before SetRingtoneService is started.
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
 * Serves as its own listener for the transport buttons, track clicks and track context menus;
 * refreshList passes this activity three times when it constructs the PlaylistAdapter, once for
 * each role.
 */
public class Radio5559 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * These receiver fields are non-null exactly while registered: onStart creates and registers
     * each one only when its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a newer message replaces the text of the visible toast instead of
     * queueing a second one.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Found in onCreate; playTrack, the state-change branch of the receiver and several menu
     * handlers call recycler.getAdapter() with no null check, so they depend on onCreate having
     * found this view.
     */
    protected RecyclerView recycler;
    protected  LinearLayoutManager layoutManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared only in onStop, so that onStart does not issue a
     * second bind while the first connection is still pending.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle; it is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Request to play index 0 once both the playlist and the service are ready; onServiceConnected
     * or refreshList consumes it and sets it back to false, and onCreate resets it.
     */
    private boolean playFirstPending;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, -1 meaning none; whichever
     * of onServiceConnected or refreshList first sees both playlist and service uses it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Phase of the blink: when true the next blinker tick makes the time text visible, otherwise
     * it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on that thread; background task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once the item is found, and the flag is kept in the
     * saved state.
     */
    private boolean progressStarted;
    private int toolbarColor;
    private static boolean listEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Variables for track information loading
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask2 pendingTask;
    /**
     * The uri of a stream whose info should not be fetched again; isNewHtml compares against it.
     * It is volatile so a write is seen by any thread that reads it, and it survives recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Request code of a set-as-sound action waiting on a permission step: 1 for ringtone, 2 for
     * notification, 3 for alarm; -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track that the pending set-as-sound action applies to, -1 when
     * nothing is pending; onRequestPermissionsResult and onActivityResult read it back.
     */
    private int pendingPermissionKind = -1;
    /**
     * Stays -1 until onCreate resolves it through AppNameResolver; the share paths pass it to
     * getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * View references are looked up lazily on first use; onStop clears trackTitleView and seekBar
     * so they are found again, and refreshPlaybackUi treats a null trackTitleView as a cue to
     * refresh the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by playerConnection once the binding completes and cleared in onDestroy; nearly every
     * playback path checks it for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoTask loadTask;

    /**
     * The playlist shown in the list. The playlist-manager receiver replaces it, and
     * onServiceConnected may swap in the service's instance so that both sides share the same
     * current index and modes.
     */
    private Playlist playlist;
    private CacheSyncTask syncTask;

    /**
     * Inputs to the track info dialog: they are written just before showDialog(2), read in
     * onPrepareDialog, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, taken from its scroll view when the state is saved and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Builds the share text for one item. Album, artist and year are joined in that order inside
     * parentheses after the title, skipping empty parts, and the uri is appended when the item is
     * shareable. An item with no title uses its uri alone; a null item gives an empty part. The
     * result is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, title "Song" with album "Live", artist "Band" and no year gives
                // "Song (Live, Band)"; with only an artist it gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Append album, artist and year in parentheses
                    String comment = title + " (";
                    if (hasAlbum) {
                        comment += album;
                        if (hasArtist) {
                            comment += ", " + artist;
                        }
                        if (hasYear) {
                            comment += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        comment += artist;
                        if (hasYear) {
                            comment += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        comment += year;
                    }
                    title = comment + ")";
                }
                // A shareable item gets its uri after a space, for example "Song (Band) " followed
                // by the uri.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                // Without a title the uri stands in; if that is empty too, the result stays empty
                // and only the listening_to wrapper is returned.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a track as a system sound. requestCode 1, 2 or 3 picks the ringtone,
     * notification or alarm type and which is the track position; both are kept in fields so the
     * permission callbacks can finish the action. If storage permission is already held it acts at
     * once; otherwise it shows a rationale dialog or asks the system directly, and
     * onRequestPermissionsResult completes the action.
     */
    private void requestStoragePermissionAndSet(int requestCode, int which) {
        pendingRequestCode = requestCode;
        pendingPermissionKind = which;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (permissionGranted) {
            // The same 1, 2, 3 mapping appears in onRequestPermissionsResult and in the
            // context-menu groups, so all three must change together.
            switch (requestCode) {
                case 1:
                    setAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing is pending once the action has run, so a later permission callback cannot
            // repeat it.
            pendingRequestCode = -1;
            pendingPermissionKind = -1;
            return;
        }
        // True when the user has refused before without choosing not to be asked again, so an
        // explanation is shown first.
        boolean rationalNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rationalNeeded) {
            String message = getString(R.string.file_save_permission_request);
            // The request code is read from the field because this listener's own which parameter
            // is the dialog button, not the track position.
            DialogInterface.OnClickListener listenerClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Request permission
            ActivityCompat.requestPermissions(Radio5559.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingRequestCode
                            );
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // Declining or any other button abandons the action and clears both
                            // pending values.
                            pendingRequestCode = -1;
                            pendingPermissionKind = -1;
                            break;
                    }
                }

            };
            // Dismissing the dialog without a button also abandons the pending action.
            DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionKind = -1;
                }
            };
            showPermissionDialog(message, listenerClick, listenerCancel);
        }
        else {
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
        }
    }

    /**
     * Binding callback for AudioService. On connect it refreshes the controls, starts the blink if
     * this playlist is paused, reconciles the activity's playlist with the service's, and then
     * carries out a pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference; the null checks below allow for it
            // being absent.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused service shows the blinking time text from the moment the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    // Blink the time text
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist, with
                // auto-play turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is written at every point where this class
                    // hands a playlist to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so an ongoing session is never replaced; the request is consumed
                // whether or not it played.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; selectFile runs before loadAndMerge so the merge
     * goes into the file just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio5559_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the load task reference.
            loadTask = null;
        }
    };

    // Toggles the time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, and the flag keeps the
            // phase for the next tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only up to
     * maxAgeMsec old; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.action.LOAD", null, this, Radio5559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5559_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. It clears the pending task and item, then on the
     * main thread replaces the progress dialog with the info dialog, filling the title and a block
     * of stream statistics from info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler because it may be called from a background task's callback,
            // and the dialogs must be handled on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing, not just dismissing, the progress dialog makes the next
                    // showDialog(3) create a new one.
                    removeDialog(3);
                    // Statistics are skipped when info is null or is the very object
                    // StreamInfo.empty() returns, as the comparison is by reference.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String uiStreamMetadata = "";

                        // A known song title goes under the item title after a blank line, for
                        // example the item title, two line separators, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online; each later line is added
                        // after a line separator.
                        uiStreamMetadata += getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        uiStreamMetadata += lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        uiStreamMetadata += lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        uiStreamMetadata += lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        uiStreamMetadata += lineSeparator + getString(R.string.metadata_bitrate,
                                info.bitrate);

                        trackInfoShoutcast = uiStreamMetadata;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags, so the artist, album and year sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showingTrackInfo = true;
                    showDialog(2);
                    String actionString;
                    // The analytics label records whether this uri differs from the last bad one.
                    if (isNewHtml(item.uri)) {
                        actionString = "Valid 7.html";
                    } else {
                        actionString = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", actionString);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, when each exists,
     * and stores the mode name under PLAYLIST_MODE; commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, with the service told through
     * setRepeatMode and the name stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back or outside taps.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listenerClick,
            DialogInterface.OnCancelListener listenerCancel) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listenerClick)
                    .setNegativeButton(android.R.string.cancel, listenerClick)
                    .setOnCancelListener(listenerCancel)
                    .create()
                    .show();
    }

    /**
     * Swaps the play and pause buttons: pause is shown only when playing is true and the service
     * is playing this screen's playlist, so playback of another playlist still shows play here.
     */
    private void updateControls(boolean playing) {
        boolean showingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks for the
     * file at the path the cache service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise; a null lastBadHtml
     * therefore makes every non-null uri count as new.
     */
    private boolean isNewHtml(String html) {
        String bad = lastBadHtml;
        if (html == null || html.equals(bad)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * First step when the app may not write system settings: keeps the pending action and asks the
     * user, via a dialog, to open the write-settings screen; onActivityResult picks up from there.
     */
    private void requestWriteSettings(int requestCode, int which) {
        pendingRequestCode = requestCode;
        pendingPermissionKind = which;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listenerClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this package.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        // Request code 50 is the value onActivityResult handles.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionKind = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionKind = -1;
            }
        };
        showPermissionDialog(message, listenerClick, listenerCancel);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its position. If the
     * service's playlist neither matches the activity's current one nor is the same as the new
     * one, nothing is handed over. Otherwise the service's current item is found in the new
     * playlist and becomes its current index, and the player state is copied across.
     */
    private void mergePlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Only a service playlist that does not match the current one needs its position
                // carried into the new list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // Cannot merge
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched for by identity and then
                    // by uri, and -1 means not found.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Search for track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the position was carried over, or when the service had no playlist at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a foreground color to the play, pause and stop icons and the title and time texts. A
     * value of -1 means take the text color of the toolbar theme; if that theme cannot be
     * resolved, themeColor keeps its previous value. The accent color is derived from the theme
     * and the chosen color, falling back to the color itself.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                this.themeColor = newColor;
            }
        }
        else {
            this.themeColor = newColor;
        }
        themeAccentColor = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.themeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            // SRC_IN replaces each icon's color with the chosen one while keeping the icon's
            // shape.
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a track as ringtone, notification or alarm sound. It stops with a long
     * toast when external storage is not mounted, there is no playlist, the position is invalid,
     * the item is a live stream, or a ringtone is asked for on a device without phone service;
     * otherwise SetRingtoneService does the work.
     */
    private void setAsSound(int position, int ringtoneType) {
        String sdStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem selection = null;
        // Local copy, so a playlist replaced by a broadcast during this call cannot change which
        // list is read.
        Playlist innerPlaylist = playlist;
        if (innerPlaylist != null) {
            // An out-of-range position leaves selection null and ends in the could-not-get-item
            // toast below.
            if (innerPlaylist.isValidIndex(position)) {
                selection = innerPlaylist.getItem(position);
            }
        }
        else {
            String message = getString(R.string.error_no_playlist);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (selection != null) {
            if (selection.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            boolean hasPhoneService = hasPhoneService();
            // Notification and alarm sounds are still allowed without phone service; only the
            // ringtone type is refused.
            if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // The service gets the item, the playlist folder and the sound type; its result comes
            // back as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", selection);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", innerPlaylist.folder);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and setAsSound only passes these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Handles playback broadcasts from the audio service, registered in onStart and unregistered
     * in onStop. Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps events from another playlist's playback from changing this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, keeps the time visible,
                    // and resets the progress to zero.
                    case Preparing:

                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Set progress to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and blinks the time text until playback resumes
                    // or stops.
                    case Paused:
                        updateControls(false);

                        if (blinker != null) {
                            // Blink the time text
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero and clears the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Set progress to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String noTrack = getString(R.string.no_track);
                        // A null status or one already reading no_track is left as it is.
                        if (statusText == null || statusText.equals(noTrack)) {
                            // No changes
                        }
                        else {
                            // Clear status text
                            String message = "";
                            setTrackTitle(message);
                        }
                        break;
                    default:
                        break;
                }
                // Redraws all rows so each row's playing or paused marker follows the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                // Get info
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar, when
                    // present, and as formatted time.
                    int trackProgress = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackProgress);
                    setTimeText(TimeFormatter.format(trackProgress));
                } else {
                    int trackProgress = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(trackProgress));
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get info
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is dropped when the service is
                // stopped and the title shows something other than no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);
                        if (statusText == null || statusText.equals(noTrack)) {
                            // No changes
                        } else {
                            // Clear status text
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Finishes a set-as-sound action after the system permission prompt. Request codes 1, 2 and 3
     * match those in requestStoragePermissionAndSet, and pendingPermissionKind supplies the track
     * position. Whatever the outcome, the pending values are cleared, including for codes handled
     * by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now do action
                    setAsSound(pendingPermissionKind, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now do action
                    setAsSound(pendingPermissionKind, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now do action
                    setAsSound(pendingPermissionKind, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPermissionKind = -1;
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the player. It reports through its Boolean result whether anything changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio5559 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // The first value gates whether a cached file may count as present; the second gates
            // starting queued downloads.
            boolean isAvailable = NetworkState.isWifi();
            boolean isWifiAvailable = NetworkState.isDownloadAllowed();

            // With no audio service, only the file checks run; no item can be playing.
            if (activity.audioService == null) {
                // Reassign cached items that are downloaded
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String itemId = item.uri;
                    if (!activity.audioCacheService.isTracked(itemId)) {
                        continue;
                    }
                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                    // A record flagged downloaded whose file cannot be confirmed loses the flag.
                    if (cacheItem.downloaded) {
                        boolean isSet = isAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                        if (!isSet) {
                            // Retained cache is missing. Clear the flag
                            activity.audioCacheService.setDownloaded(itemId, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // Keep the downloaded file if present, else reset the state
                        boolean isSet = isAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                        // A DOWNLOADED state with the file present becomes the downloaded flag;
                        // without the file the state falls back to NONE. Either way the record
                        // changed.
                        if (isSet) {
                            activity.audioCacheService.setDownloaded(itemId, true);
                        }
                        else {
                            activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            else {
                // With a service, the current item is only taken from the player when this
                // playlist is the one it plays.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // Now check for currently playing item
                AudioItem currentItem = AudioItem.empty();
                if (isCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                }

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        // Nothing to do.
                        continue;
                    }

                    String itemId = item.uri;
                    // isCurrentItem is acted on below only together with isCurrentPlaylist, so the
                    // placeholder item never marks a row as current.
                    boolean isCurrentItem = item.matches(currentItem);

                    if (activity.audioCacheService.isTracked(itemId)) {
                        // This item is in the cache.
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);

                        // First check if cached file is lost
                        if (cacheItem.downloaded) {
                            boolean isSet = isAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!isSet) {
                                // Retained cache is missing. Clear the flag
                                activity.audioCacheService.setDownloaded(itemId, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Keep the downloaded file if present, else reset the state
                            boolean isSet = isAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                            if (isSet) {
                                activity.audioCacheService.setDownloaded(itemId, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // The state is read from the record fetched before the file checks above,
                        // so a status changed there is not seen here.
                        CacheItem.CacheState customState = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream.
                        if (isWifiAvailable && customState == CacheItem.CacheState.QUEUED) {
                            // Cached item is queued for download.
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    // Now start download of selected item
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                        } else if ((customState == CacheItem.CacheState.PLAYING
                                || customState == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                            // Cached item is not in the current playlist or is not playing.
                            // Fix the state
                            activity.audioCacheService.setStatus(itemId,
                                    CacheItem.CacheState.STOPPED);
                            // A record left in PLAYING or STREAMING for an item the player is not
                            // on is reset to STOPPED.
                            changed = true;
                        }
                    }

                    // Set the state of the current item from the player
                    if (isCurrentPlaylist && isCurrentItem) {
                        // The current item takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            // In any other player state the current item's record is left as it
                            // is.
                            continue;
                        }
                        activity.audioCacheService.setStatus(itemId, newState);
                        changed = true;
                    }
                }
            }

            // Boxed because the untyped task passes Object between the background and main
            // threads.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or one that changed nothing leaves the list alone.
            Boolean changedBoolean = (Boolean)result;
            if (!isCancelled() && changedBoolean) {
            // Refresh the list
            if (activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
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

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play hands this
     * playlist to the service and starts it at the playlist's current index, 0 when there is no
     * playlist. Previous and next go to the service when it is playing this playlist; otherwise
     * they only move the playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                    audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventTag();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5559");
                }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent to the service whatever playlist it is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another playlist or nothing is playing, previous only moves this list's
            // selection and starts nothing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = (RecyclerView.Adapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = (RecyclerView.Adapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Negate the shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat mode
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist or mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * False only when a TelephonyManager exists and reports no phone type; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack and logged.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventTag();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio5559");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected reads back. The info entry is added only for a non-null item, and the
     * ringtone entry only when phone service exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Insert track info option
                int start = 6;
                int itemCount = 0;
                // menu.add takes group id, item id, order and title; order 0 for all keeps them in
                // insertion order.
                menu.add(start,
                        position,
                        itemCount,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                boolean hasPhoneService = hasPhoneService();
                if (hasPhoneService) {
                    int start = 1;
                    int itemCount = 0;
                    menu.add(start,
                            position,
                            itemCount,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                int start = 2;
                int itemCount = 0;
                menu.add(start,
                        position,
                        itemCount,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                int start = 3;
                int itemCount = 0;
                menu.add(start,
                        position,
                        itemCount,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                int start = 4;
                int itemCount = 0;
                menu.add(start,
                        position,
                        itemCount,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Named preferences file used for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
        return result;
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and
     * defaults to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Plays the track at index through the service. The playlist's current index is set first,
     * even when the adapter has no item there and the method then returns.
     */
    private void playTrack(int index) {
        Playlist innerPlaylist = playlist;
        if (innerPlaylist != null) {
            innerPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selection = null;
        if (adapter != null) {
            selection = (AudioItem) adapter.getItem(index);
        }

        // No item at that index in the adapter means nothing is sent to the service.
        if (selection == null) {
            // Don't do anything
            return;
        }

        if (audioService != null) {

            // The service always receives this playlist before the play intent, so the index
            // refers to it.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = null;
                // Start audio service if it's not already running
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The index extra tells the service which track of the handed-over playlist to
                // start.
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi fetch and show the
            // now-playing text again.
            trackTitleView = null;

            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText as well, so it is saved with the instance state and can be
     * compared with no_track later.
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

    private static String getEventTag() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result. A freshly built playlist with current shuffle mode, repeat OFF and this class name
     * as id is registered with the manager first. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the refresh progress runs until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5559_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio5559/radio_playlist_163255_130378_5559";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist startPlaylist = builder.build();
        Radio5559_PlaylistManager.setCurrentPlaylist(startPlaylist);
        // The manager receives resource ids, not contents, for the files, titles, descriptions and
        // types.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5559_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5559_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5559_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5559_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5559_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist in
     * later. It restores the saved scroll position and, when the service is bound, carries out a
     * pending auto-play request, since this may run before or after the service connects.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio5559));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by savePosition under listIndex, 0 by default.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        Playlist innerPlaylist = playlist;
        if (innerPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the track requested by the starting intent
                boolean sameList = innerPlaylist.isSameAs(audioService.getPlaylist());
                // Same rule as on connecting: start only if the service is stopped, or paused on
                // another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending) {
                boolean sameList = innerPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    // Play the first song
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex, together with the
     * playlist's player state name and current index. It does nothing when there is no layout
     * manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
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
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; most playback UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar and time text from the service position once a second while the service
     * plays. A position of -1 shows 0:00. Each run reposts itself only while the service is
     * playing, so the chain ends when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next update is queued on the seek bar when it exists, otherwise on
                        // the time text view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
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
     * Handles playlist manager broadcasts. A loaded or expanded playlist becomes the activity's
     * playlist with repeat OFF and the shuffle mode read beforehand, is merged into the service
     * and shown; a not-loaded result starts an expansion; an expanding error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load playlist and refresh list
                boolean startAutomatically = false;
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        startAutomatically = true;
                    }
                    else if (audioService.getPlaylist().isSameAs(playlist)) {
                        startAutomatically = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist inherits the old playlist's shuffle
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio5559_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging first lets the service keep its position in the new list before the
                    // list is drawn.
                    mergePlaylists(playlist);
                    refreshList();
                    savePlaylist();
                    // startAutomatically is only true when audioService is non-null, so this call
                    // cannot meet a null service.
                    if (startAutomatically) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                // Blink the time text
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand and load
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load playlist and refresh list
                boolean startAutomatically = false;
                // Same steps as for a loaded playlist, except the playlist is not saved here,
                // since the expand request already asks the manager to save.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        startAutomatically = true;
                    }
                    else if (audioService.getPlaylist().isSameAs(playlist)) {
                        startAutomatically = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio5559_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshList();
                    if (startAutomatically) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so the progress always ends on this
                // broadcast.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws when the status string names no known value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registers the current playlist with the manager, then asks it to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.action.SAVE", null, this, Radio5559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5559_playlist.json");
        Radio5559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On API 23 and later this asks the system whether the app may write settings; earlier
     * versions have no such runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Sets up the controls, list, saved state and playlist. When the manager is idle, an
     * expandable playlist is loaded through it and any other playlist is built directly from
     * resources and shown. When the manager is busy, its broadcast will deliver the playlist
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get a reference to the singleton LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5559_activity_title);

        // Set up controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The playback controls come from a stub; if inflation yields nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView != null) {
            }
            else {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button sends its clicks to onClick, which tells them apart by view id.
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

        // Set up list
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once per instance, as the -1 check skips it after that.
        if (accentColor == -1) {
            accentColor = AppNameResolver.resolveId(this);
        }

        boolean showingTrackInfo2 = false;
        // Restores the info dialog fields, the title, and the refresh flags saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo2 = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo2;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means info was still being fetched, which also counts as showing info
            // for the load age below.
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo2 = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // Playlist manager settings
        if (!Radio5559_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed only when the manager is idle; when busy, the saved value or the branch
            // below applies.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5559_track_types, R.array.Radio5559_track_files);
            if (playlistExpandable) {
                // Expand first before loading
                needRefreshAction = true;
                // Zero instead of one day (86,400,000 ms) is passed when the info dialog is
                // showing or being fetched.
                long maxAgeMsec = (showingTrackInfo || showingTrackInfo2) ? 0 : 24*60*60*1000;
                loadPlaylist(maxAgeMsec);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio5559/radio_playlist_163255_130378_5559";
                builder = builder.fromResources(this, R.array.Radio5559_track_files, R.array.Radio5559_track_titles, R.array.Radio5559_track_descriptions, R.array.Radio5559_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // After recreation the saved values stand; only a fresh start recomputes them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio5559_track_types, R.array.Radio5559_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets the refresh progress shown right away.
            if (Radio5559_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadAd(this, adViewLayout);

        // Records the current rotation in displayRotation.
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take its color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Reads the player type, binds to AudioService if not bound or binding, registers the three
     * local receivers and refreshes the playback UI; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure service is bound
        if (!serviceBound && !serviceStarting) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            serviceStarting = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev130378.app163255.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is registered, so repeated starts
        // cannot register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info task and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        // Cancel task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the info dialog fields and flags that onCreate reads back under the same keys,
     * together with the item whose info is still being fetched.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
        outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Get scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pins the share item or removes it, and keeps the refresh item only when a refresh action is
     * needed. Progress asked for before the menu existed is started now that the item can be
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshMenuItem lets later start and stop calls expand or collapse its action
        // view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu on to the superclass's three-argument method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Starts the refresh progress now, or once the menu item exists
    private void startRefreshProgress() {
        // With a menu item the progress starts now and nothing is left pending; without one,
        // progressStarted records the request for onCreateOptionsMenu.
        boolean doIt;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doIt = false;
        } else {
            doIt = true;
        }
        progressStarted = doIt;
    }

    /**
     * Collapses the refresh action view if there is one and clears any pending start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds from the service while leaving it running, unregisters the receivers, and
     * stops the progress updates and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio5559_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless it is already being saved or expanded.
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding only ends this activity's connection; the flags reset so onStart binds again.
        if (serviceBound) {
            // Don't stop the audio service when the activity is stopped.
            // Just unbind from it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again when the screen returns.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshProgress();
    }

    /**
     * For an expandable playlist, refreshes the ad and asks the manager for its last status:
     * EXPANDED leads to a new expansion, SAVED to a load accepting a file up to one day
     * (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check playlist manager settings
            PlaylistStatus status = Radio5559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMsec = 86400000;
                loadPlaylist(maxAgeMsec);
            }
        }
    }

    /**
     * Return from the write-settings screen under request code 50. If writing is now allowed and a
     * set-as-sound action is pending, it continues with the storage permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionKind != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionKind);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionKind = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again;
     * share builds text from the service or the playlist; the mode items set shuffle or repeat;
     * go-to-current scrolls to the playing track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // Refresh action
                savePosition();
                // savePosition runs first so refreshList can restore the scroll position once the
                // expanded playlist arrives.
                refreshPlaylist();

                getEventTag();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio5559");

                Analytics.trackEvent("Radio", "Refresh", null);
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } break;
            case R.id.share: {
                String text = "";
                // While the service has a track, the text comes from its now-playing text (unless
                // it reads no_track) plus the current item's uri when shareable.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's current item supplies the text through
                    // getListeningToText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningToText(audioItem);
                }
                // With nothing found, the app name fills the listening_to string.
                if (text.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
                sharing.setType("text/plain");
                sharing.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(sharing);
            } break;
            // The shuffle items also pass the item to the superclass and return its result.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
            } break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
            } break;
            // The repeat items fall through to the superclass only when there is no playlist.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
            } break;
            case R.id.goto_current_track: {
                // The service's current index is used, which refers to this list because
                // isPlayingThisPlaylist holds.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    String message = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } break;
            default: {
                // If we got here, the user's action was not recognized. Invoke the superclass to
                // handle it.
                if (!super.onOptionsItemSelected(item)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs a context-menu choice: the group id picks the action and the item id is the row
     * position set when the menu was built. Set-as-sound groups 1 to 3 go through write-settings
     * then storage permission; 4 shares, 6 shows info; 11 to 19 download, play, pause, stop, reset
     * or delete the item. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int menuResId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (menuResId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }
                // Without write-settings access the user is first sent to the settings screen, and
                // onActivityResult then calls requestStoragePermissionAndSet.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, menuResId);
                }
                else {
                    requestWriteSettings(1, menuResId);
                }
            } break;
            case 2: {
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, menuResId);
                }
                else {
                    requestWriteSettings(2, menuResId);
                }
            } break;
            case 3: {
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, menuResId);
                }
                else {
                    requestWriteSettings(3, menuResId);
                }
            } break;
            case 4 : {
                // Share audio item
                intent = null;
                if (!shareAllowed) {
                    break;
                }

                // Builds share text for the chosen row; a missing playlist or item shows an error
                // toast and nothing is shared.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    if (audioItem != null) {
                        String text = getListeningToText(audioItem);
                        if (text.length() == 0) {
                            String appName = AppNameResolver.getAppName(this, accentColor);
                            text = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            } break;
            case 6: {
                // Show audio track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is kept so onPrepareDialog for the progress dialog can start
                        // fetching its info.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            } break;
            case 11: {
                // Download audio item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    // Only downloadable, non-live items can be downloaded and then played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request id, so pending intents for
                        // different downloads are not merged into one with the same id.
                        int requestId = IdGenerator.next();
                        Playlist innerPlaylist = playlist;
                        String itemName = audioItem.title;
                        Intent audioIntent = new Intent(
                                "com.mivorio.dev130378.app163255.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", menuResId);
                        audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (innerPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", innerPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio5559_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", itemName);
                        }
                        // Attach load intent
                        Intent loadIntent = Radio5559_PlaylistManager.createLoadIntent(this, "Radio5559_playlist.json");
                        // The nested PendingIntent lets the service reload the saved playlist file
                        // when the download finishes.
                        audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is wrapped so the cache service can start playback once
                        // the file is ready; if wrapping fails, an error toast is shown.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (pendingIntent == null) {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // With the cache service bound it is called directly; otherwise it is
                        // started with a DOWNLOAD intent carrying the uri, autoplay and the play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            // Start audio cache service
                            intent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventTag();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio5559");
                    }
                }
            } break;
            case 12: {
                // Download audio item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download on the bound cache service or starts it with
                        // autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            // Now start download of selected item
                            intent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } break;
            case 13: {
                // Cancel download of audio item
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            // Both groups simply play the chosen row.
            case 14:
            case 15: {
                // Play media item
                playTrack(menuResId);

                getEventTag();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5559");
            } break;
            case 16: {
                // Pause if this is current item and playlist
                boolean doIt = false;
                // Pause is sent only when the service plays this playlist and the row is its
                // current index.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(menuResId)) {
                            doIt = true;
                        }
                    }
                    if (doIt) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case 17: {
                // Stop if this is current item and playlist
                boolean doIt = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(menuResId)) {
                            doIt = true;
                        }
                    }
                    if (doIt) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // For the playing row the player is reset and its stored progress set to 0; for any
            // other row only the stored progress is reset, when the cache service is bound. The
            // list redraws either way.
            case 18: {
                // Seek to start if this is current item and playlist
                boolean doIt = false;
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(menuResId)) {
                        doIt = true;
                    }
                    if (doIt) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        // Also reset stored progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuResId), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        // Reset stored progress
                        audioCacheService.setProgress(playlist.getUri(menuResId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19: {
                // Delete cached audio item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuResId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service or by starting it with
                        // a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            } break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills dialogs before they show. For the info dialog, each section (artist, album, year,
     * stream statistics, description) is shown with its heading and divider only when its text is
     * non-empty. For the progress dialog, it starts the background task that fetches the pending
     * item's info, ending in showTrackInfo or in the metadata listener that opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the info flag is set and the content view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Set up heading
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Set up divider
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    // Set up content
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up heading
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    // Set up divider
                    divider = trackInfoView.findViewById(R.id.album_line);
                    // Set up content
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up heading
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    // Set up divider
                    divider = trackInfoView.findViewById(R.id.year_line);
                    // Set up content
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up heading
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    // Set up divider
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    // Set up content
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up heading
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    // Set up divider
                    divider = trackInfoView.findViewById(R.id.description_line);
                    // Set up content
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description has been laid
                            // out.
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
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            // Each showDialog(3) runs this and starts a new fetch for the pending item.
            case 3: {
                final AudioItem selected = pendingItem;
                if (selected != null) {
                    // Live streams fetch their statistics from the stream address; an address
                    // equal to lastBadHtml skips the fetch and shows the dialog without
                    // statistics.
                    if (selected.type.isLiveStream()) {
                        // Stream has html info
                        if (isNewHtml(selected.uri)) {
                            pendingItem = selected;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(selected, info);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{selected.uri});
                            return;
                        }
                        showTrackInfo(selected, StreamInfo.empty());
                        return;
                    }
                    pendingItem = selected;
                    // Shared by the asset and remote tasks: it clears the pending task and item,
                    // replaces the progress dialog, fills the fields from the tags and opens the
                    // info dialog. A missing or empty tag title falls back to the item's title.
                    MetadataListener metadataListener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // Null metadata: the tags could not be read, so they show blank.
                            String title = metadata != null ? metadata.title : null,
                                    album = metadata != null ? metadata.album : "",
                                    artist = metadata != null ? metadata.artist : "",
                                    year = metadata != null ? metadata.year : "";
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : selected.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selected.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Items stored as assets are read from the app's assets, under the playlist
                    // folder when one is set.
                    if (selected.isAsset()) {
                        // Read the track info from the bundled asset in the background
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            String track = selected.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // For example, folder "songs" and track "a.mp3" open "songs/a.mp3";
                            // without a folder the track name is used alone.
                            String fullTrackName = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + track : track;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullTrackName)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the item's title and description only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selected, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item has its tags read from its uri in the background.
                    RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{selected.uri});
                    return;
                }
                // No pending item means nothing to fetch: the progress dialog is removed and the
                // case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } break;
        }
    }

    /**
     * Creates the info dialog (2) around a freshly inflated view, and the indeterminate progress
     * dialog (3) shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                    });
                return builder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Paints the controls bar with the toolbar background unless it is -1, then applies the
     * foreground color, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    /**
     * Brings the title, time text, progress updates and buttons in line with the service, but only
     * while the service is playing this playlist. The title is reset only when the cached title
     * view is null, so a title set by a broadcast is not overwritten on every refresh.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing first keeps repeated refreshes from starting several
                            // one-second update chains.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                updateControls(isPlaying);
            }
        }
    }

    /**
     * Looks up the time view on first use and ignores the text when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
}
