/*
 * Runs the radio playlist screen: it shows the stations or tracks listed in resource arrays in a
 * RecyclerView, drives the bound AudioService with explicit intents, and updates its controls from
 * the local broadcasts that service sends back. The playlist is either built directly from the
 * resource arrays or loaded and expanded by the Radio5555_PlaylistManager service, which passes it
 * back through its static getCurrentPlaylist/setCurrentPlaylist and a broadcast handled by
 * PlaylistManagerReceiver. A long press on a track opens a context menu for track info (fetched by
 * async tasks into managed dialogs 2 and 3), downloads through AudioCacheService, sharing, and
 * setting a ringtone. The ringtone path is a chain of permission steps that carries
 * pendingRequestType and pendingTrackIndex from one callback to the next. onStart binds the audio
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio5555 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean phoneLayout = true;
    /**
     * Holds -1 until onCreate fills it from AppNameResolver.resolveId. It is then passed to
     * AppNameResolver.getAppName when share text falls back to the app name.
     */
    private int defaultColor = -1;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none.
     * The same numbers are the context menu group ids and the runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1. It is reset together with
     * pendingRequestType on every exit of the permission chain.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tint for the controls, near-opaque white until applyThemeColor replaces it with the
     * toolbar theme's text colour or a colour from the toolbar swatch.
     */
    private int normalColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind (or a disconnect). onStart and playTrack
     * check it so they do not bind a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but the connection has not arrived yet. This stops
     * onStart from issuing a second bindService in that gap. onStop clears it after unbinding.
     */
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and whether the
     * matching onContextItemSelected branches act. The three sound flags start false and canShare
     * starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the time label. The blink runnable flips it on every tick, so the label
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted here run on the activity's thread. Track info
     * callbacks use it to dismiss and show dialogs from there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, either
     * when the service connects or when the playlist view is refreshed, and reset to -1 either
     * way.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put in the track title view. It is saved and restored across recreation, and
     * compared against the no_track string when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by dialog 2. They are written by showTrackInfo or the metadata
     * callbacks before showDialog(2), and saved and restored so the dialog can be redrawn after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up. It is saved under
     * GettingTrackInfo, and finding it on restore counts as saved track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. Completion paths set it back to null.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last live stream whose info request reported an error. isNewTrackInfo compares
     * against it so the same stream is not queried again, and it is saved under LastBad7Html.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must load or
     * expand, rather than one built in place. It gates the refresh menu item, the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Both dialog buttons clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Playlist this screen shows. It may be replaced by the service's own instance on connect, or
     * by the PlaylistManager's result when that arrives.
     */
    private Playlist playlist;
    private TrackInfoTask cacheServiceBinding;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and set back to null in onStop.
     * While it is null, progress updates go only to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the "listening to" share line for one item. Album, artist and year go in parentheses
     * after the title, and the uri is appended when the item is shareable. With no title, the uri
     * alone is used.
     */
    private String formatNowPlaying(AudioItem audioItem) {

        String nowPlaying = "";

        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
                // Title "Song" with only an artist "B" gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // After this step, a shareable item "Song (B)" with uri u becomes "Song (B) u".
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlaying = title;

            } else {
                // A titleless item falls back to its uri. An item with neither title nor uri
                // leaves nowPlaying empty.
                String filePath = audioItem.uri;
                if (filePath != null && filePath.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, even when nowPlaying is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the ringtone chain, reached once write-settings access is present. It records
     * the request first, because the permission prompt returns asynchronously to
     * onRequestPermissionsResult, which needs the type and track index. When storage permission is
     * already granted it saves the sound at once.
     */
    private void saveWithStoragePermission(int type, int trackIndex) {

        // Check our storage permission, and request if it's not granted
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, the request code passed is the type (1, 2 or 3), so
        // onRequestPermissionsResult can map it back to the sound type.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not already been granted.
            // Show a message explaining why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, a confirm dialog explains the
                // reason first. OK requests the permission again, and Cancel or back clears the
                // pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request it again
                                        ActivityCompat.requestPermissions(Radio5555.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio5555.this.pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The same listener serves both buttons, so any button
                                        // other than OK drops the pending request.
                                        Radio5555.this.pendingRequestType = -1;
                                        Radio5555.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio5555.this.pendingRequestType = -1;
                                Radio5555.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other value saves nothing but still clears the pending state below.
            switch (type) {
                case 1:
                    saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clearing here ends the chain. A later onActivityResult will not replay the request,
            // because it requires both values to be other than -1.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, with a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long duration) {

        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.action.LOAD",
                null,
                this,
                Radio5555_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5555_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);

        startService(serviceIntent);
    }

    /**
     * Final step for stream info and for every fallback path. It fills the dialog 2 fields from
     * the item and from the optional StreamInfo, then swaps the progress dialog for the info
     * dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Clearing these first marks the fetch as finished. The progress dialog's cancel listener
        // then finds no task to cancel, and no pending item is saved on rotation.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismisses and discards dialog 3, so the next showDialog(3) creates and
                    // prepares it afresh.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that returned instance
                    // is treated as "no data".
                    if (info != null && info != StreamInfo.empty()) {

                        String newline = System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusLabel = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines joined by the platform line separator: online status, current
                        // and unique listeners, peak, maximum and bitrate, each formatted from a
                        // string resource.
                        trackInfoShoutcast = statusLabel +
                                newline +
                                currentListeners +
                                newline +
                                peakListeners +
                                newline +
                                maxListeners +
                                newline +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are hidden
                    // by onPrepareDialog's empty checks.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2 content is filled in onPrepareDialog from the fields set above, so
                    // those fields must be set before this call.
                    showDialog(2);

                    // The label says "Invalid" when this uri is the last one that reported an
                    // error. StreamInfoTask's onError records it before this runs.
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Applies a shuffle mode in three places: the local playlist, the service's playlist, and the
     * PLAYLIST_MODE preference. A null or empty message shows no toast, which is how the options
     * menu variants stay silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist selectedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = mode;
        }

        // commit() writes synchronously on this thread, so the value is on disk when the method
        // returns.
        SharedPreferences prefs = getPlaylistPreferences();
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
     * Like setPlaybackOrder, but the service is updated through its own setRepeatMode, and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaylistPreferences();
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

    // Copies the service's playback position and state into the given playlist, then hands it to the service
    private void syncPlaylistWithService(Playlist inputPlaylist) {

        // Does nothing unless both the service and an input playlist exist. When the service has
        // no playlist yet, the input is handed over without copying any position or state.
        if (audioService != null && inputPlaylist != null) {

            Playlist selectedPlaylist = audioService.getPlaylist();
            if (selectedPlaylist != null) {

                Playlist.prepare();
                // When the service already plays a playlist matching the local one, the index
                // search is skipped and only the player state is copied.
                if (!selectedPlaylist.matches(playlist)) {

                    // A service playlist unrelated to the input is left alone. The method returns
                    // before setPlaylist, so another screen's playback is not taken over.
                    if (!selectedPlaylist.isSameAs(inputPlaylist)) {
                        return;
                    }

                    // Try to get index of currently selected item
                    int index = selectedPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // item actually playing. Otherwise the playing item is searched for in the
                    // input, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(selectedPlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Current item is not selected item
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            index = inputPlaylist.indexOf(selectedItem);
                            if (index == -1) {
                                index = inputPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from a missing or unmatched item, leaves the input's current
                    // index unchanged.
                    if (inputPlaylist.isValidIndex(index)) {
                        inputPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy existing state to input Playlist so resuming occurs smoothly
                inputPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or after the index and state were copied.
            audioService.setPlaylist(inputPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on which. Back or outside-touch
     * goes to cancelListener.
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
     * The pause button shows only when the service is playing and its playlist is this screen's.
     * Otherwise play shows, so another screen's playback never turns these controls into a pause
     * state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (isPlaying && isPlayingThisPlaylist()) {

            // Playing, so show Pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {

            // Not playing, so show Play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise the path is
     * mapped through getCachedPath and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last one that failed. A null uri gives false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Receives the AudioService instance through the binder's serviceRef. It then reconciles
     * playlists, since the service may already be playing one that outlives this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Stores the service before updateNowPlayingUi and isPlayingThisPlaylist, which read
            // it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused session on this playlist restarts the blinking time display that onStop had
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                // Restore playlist from player
                Playlist selectedPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, its instance
                // replaces ours, so the list shows the service's live index and state. If the
                // service has no playlist or an empty one, ours is handed to it. A different
                // non-empty playlist is left untouched.
                if (selectedPlaylist != null && selectedPlaylist.size() != 0) {

                    if (playlist.isSameAs(selectedPlaylist)) {

                        playlist = selectedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure UI is correct
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(selectedPlaylist);
                        }
                    }

                } else {

                    // Player doesn't have playlist for some reason
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent plays only if the service is stopped,
                // or is paused on another playlist. It never interrupts playback of this one. The
                // request is consumed either way, and autoPlayFirst is dropped with it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                // autoPlayFirst is set false in onCreate, so this runs only if some other path
                // sets it.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service used for downloads and cache state. When it is unbound, the download
     * and delete actions fall back to startService intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then merges this screen's own cache file into
            // it. loadAndMerge depends on that selection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio5555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            // Drops the binding field together with the bound flag.
            cacheServiceBinding = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5555_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the system write-settings screen opened with request code 50 by
     * requestWriteSettingsPermission. If access was granted, the chain goes on to the storage
     * step. If not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle returning from Manage Write Settings screen
        if (requestCode == 50) {
            // canWriteSettings is checked again because resultCode from that settings screen does
            // not reflect whether the user granted access.
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    saveWithStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                    // saveWithStoragePermission resets pendingRequestType
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * are sent to the service as explicit intents built from its own action strings and class.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play:

                // The local playlist is handed over before the play intent, so the TRACK_INDEX
                // extra refers to this playlist. With no playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio5555");
                }

                return;

            case R.id.pause:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                return;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                return;

            case R.id.prev:

                // While the service plays this playlist, it moves tracks itself. Otherwise only
                // the local current index moves, and the list is redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            case R.id.next:

                if (isPlayingThisPlaylist()) {

                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            // Toggles between SEQUENTIAL and SHUFFLE, based on the current mode from
            // getPlaybackOrder.
            case R.id.indicator_shuffle:

                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // reads as OFF, so the first tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

                return;
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as added by
     * onCreateTrackContextMenu. An id of -1 is not a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only stores the item and opens progress dialog 3. The actual fetch starts in
            // onPrepareDialog(3).
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // Live streams and non-downloadable items are ignored. The download goes through the
            // bound cache service when available, or else through a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                // Download

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {

                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            case 11:
                // Download and play when finished

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        // First, create the Intent for playing the file
                        int requestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;

                        // Builds the play request that the cache service fires when the download
                        // ends. It names this playlist by id, the manager's action prefix and a
                        // reload intent, so the player can rebuild the playlist even if this
                        // activity is gone.
                        Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null,
                                Radio5555.this,
                                AudioService.class);

                        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio5555_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio5555_PlaylistManager.createLoadIntent(Radio5555.this,
                                "Radio5555_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be matched to
                        // an existing one and keep its old extras.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(Radio5555.this,
                                IdGenerator.next(),
                                loadPlaylistIntent, 0);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // Now create the PendingIntent to start the player service
                        PendingIntent pendingIntent = PendingIntent.getService(Radio5555.this,
                                requestCode,
                                intent, 0);

                        // A null PendingIntent means playback could not be arranged, so no
                        // download is started and an error toast shows.
                        if (pendingIntent != null) {

                            // The bound service takes the PendingIntent directly. Otherwise it
                            // travels in a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {

                                Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio5555");
                        } else {
                            Toast.makeText(Radio5555.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            // Needs the bound cache service; without it the request is dropped.
            case 13:
                // Cancel download

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 19:
                // Delete download

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service when possible, or else starts the
                        // cache service with a DELETE intent for the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {

                            // Service is not bound, so call startService with an intent
                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:

                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio5555");
                return true;

            case 16:
                // Pause

                if (audioService != null) {

                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track. A long press on another row does nothing.
                    boolean canPause = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (canPause) {
                        canPause = playlist.isCurrentIndex(trackIndex);
                    }

                    if (canPause) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                return true;

            case 17:
                // Stop

                if (audioService != null) {

                    // Same guard as pause: only the current track of this playlist can be stopped
                    // from the menu.
                    boolean canStop = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (canStop) {
                        canStop = playlist.isCurrentIndex(trackIndex);
                    }

                    if (canStop) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                return true;

            case 18:
                // Remove

                if (audioService != null && playlist != null) {

                    boolean removed = false;

                    // Removing the playing track resets the player, then zeroes its cached
                    // progress. For any other track only the progress is zeroed, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        removed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }

                    if (removed) {

                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 1:
                // Ringtone
                if (canSetRingtone) {

                    // Sound entries first need write-settings access. Missing access starts the
                    // confirm-and-settings path, and otherwise the storage permission step
                    // follows.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        saveWithStoragePermission(1, trackIndex);
                    }
                }

                return true;

            case 2:
                // Notification sound
                if (canSetNotificationSound) {

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        saveWithStoragePermission(2, trackIndex);
                    }
                }

                return true;

            case 3:
                // Alarm sound
                if (canSetAlarmSound) {

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        saveWithStoragePermission(3, trackIndex);
                    }
                }

                return true;

            // Shares the formatted line for the chosen track as text/plain through the system
            // chooser. Missing playlist or item shows a toast instead.
            case 4:
                // Share
                if (canShare) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            String description = formatNowPlaying(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    description);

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

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores track-info and refresh state, then gets the playlist
     * by one of two routes. An expandable playlist is requested from the PlaylistManager and
     * arrives later by broadcast. A fixed one is built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5555_activity_title);

        // The controls are inflated into the stub before the play, pause and stop buttons are
        // looked up below. setInflatedId(View.NO_ID) leaves the inflated view with its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The list starts with no adapter. refreshPlaylistView attaches one once a playlist
        // exists, either here or from a manager broadcast.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, since the field starts at -1.
        if (defaultColor == -1) {
            defaultColor = AppNameResolver.resolveId(this);
        }

        boolean savedTrackInfoFound = false;

        // Restores the dialog 2 text, the last failed stream uri, any pending info fetch, the
        // title text, and the refresh and expandable flags.
        if (savedInstanceState != null) {

            savedTrackInfoFound = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfoFound;

            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item counts as saved track info, which shortens the playlist load
            // age below.
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null) {
                savedTrackInfoFound = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the same
        // track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist, and the spinner is restarted if expansion is underway.
        if (!Radio5555_PlaylistManager.isLoadingOrExpanding(this)) {

            int trackTypesResId = R.array.Radio5555_track_types;
            int trackFilesResId = R.array.Radio5555_track_files;
            // Whether the playlist is expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Try to either load saved playlist or expand new playlist
                long loadMaxAge = 24 * 60 * 60 * 1000;
                // The saved playlist may be up to 24 h old (24 × 60 × 60 × 1000 = 86,400,000 ms).
                // When track info was showing or pending, 0 is passed instead.
                if (showingTrackInfo || savedTrackInfoFound) {
                    loadMaxAge = 0;
                }

                loadPlaylist(loadMaxAge);

            } else {

                // A fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and types. Its id is this class's name, which other screens'
                // playlists are compared against.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio5555/radio_playlist_163255_130378_5555";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio5555_track_files,
                        R.array.Radio5555_track_titles,
                        R.array.Radio5555_track_descriptions,
                        R.array.Radio5555_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation, the restored expandable flag is kept. It is recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio5555_track_types,
                        R.array.Radio5555_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio5555_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no colour was given, so the toolbar theme's text colour is used.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track details in an inflated layout, and dialog 3 is a cancelable spinner
     * shown while details load. Both are managed dialogs, filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                // Track info

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                // Getting track info

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back cancels the running info task with interrupt, clears the pending item and
                // discards the dialog. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is always forced onto the action bar when enabled. The refresh item exists only for
     * expandable playlists, and a spinner requested earlier is started now that the item can be
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);

        }

        // refreshItem is only valid between menu creation and removal. Without it,
        // startRefreshProgress defers.
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Cancels any running info task and drops references to it and to the service. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles share, stop, jump-to-current, refresh, repeat and shuffle menu items. Anything not
     * handled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;

        switch (item.getItemId()) {

            case R.id.share:

                String currentSong = "";

                // Prefers the service's now-playing text, treating the no_track string as empty,
                // and appends the playing item's uri when it is shareable. Without a track in the
                // service, the local current item is formatted instead.
                if (audioService != null && audioService.hasTrack()) {

                    currentSong = audioService.getNowPlayingText();
                    if (currentSong == null || currentSong.length() <= 0 || currentSong.equals(getString(R.string.no_track))) {
                        currentSong = "";
                    } else {
                        currentSong = getString(R.string.listening_to, currentSong);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (currentSong.length() > 0) {
                            currentSong += " ";
                        }
                        currentSong += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentSong = formatNowPlaying(playlist.getCurrentItem());
                }

                // As a last resort, shares the app name in the listening_to text.
                if (currentSong.length() == 0) {
                    currentSong = getString(R.string.listening_to, AppNameResolver.getAppName(Radio5555.this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentSong);
                startActivity(intent);
                itemHandled = true;

                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                itemHandled = true;

                break;

            case R.id.goto_current_track:

                // Scrolls the list so the service's current track is at the top, but only when the
                // service plays this playlist and has a track.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                itemHandled = true;

                break;

            case R.id.refresh:

                // Refresh the playlist

                // Save current view settings
                savePlaylistState();

                // Force expansion of playlist
                expandPlaylist();

                itemHandled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio5555");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            // The repeat entries need a playlist. Without one they stay unhandled and reach the
            // superclass.
            case R.id.repeat_mode_all:

                // Set playlist so all tracks play in order

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }

                break;

            case R.id.repeat_mode_single:

                // Set playlist so one track plays continually

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }

                break;

            case R.id.repeat_mode_off:

                // Set playlist so each track plays once, then stops

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }

                break;

            // The shuffle entries do not set itemHandled, so the superclass is consulted for them
            // after the mode is set.
            case R.id.shuffle_mode_on:

                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        // The result is true if this method handled the item or the superclass did. Example: an
        // unhandled item whose superclass call returns false sets superReturnedResult, so false is
        // returned.
        boolean superReturnedResult = false;
        if (itemHandled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                superReturnedResult = true;
            }
        }

        return !superReturnedResult;
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current view settings
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the saved fields, or starts the fetch behind dialog 3. It runs on every
     * showDialog call, so each show reflects the current fields and pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Nothing is filled unless the dialog should be showing and its view was inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {

                    // An empty title falls back to the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line, text) is shown when its field is
                // non-empty and hidden otherwise. The same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore is posted, so it runs after layout has measured the new
                        // text. An immediate scrollTo could be clamped to the old content height.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Three fetch routes: live streams use StreamInfoTask, asset files use AssetInfoTask,
            // and all others use RemoteInfoTask. Each reports back through a listener that ends in
            // dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {

                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {

                    // A stream that failed last time skips the network request and shows its basic
                    // info at once.
                    if (isNewTrackInfo(item.uri)) {

                        pendingItem = item;
                        StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int error) {
                                // Recorded before showTrackInfo (the task then gives
                                // StreamInfo.empty()) so its analytics label reports this uri as
                                // invalid.
                                lastBadTrackInfoHtml = item.uri;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }

                    return;
                }

                // pendingItem is set again because the metadata path clears it only when results
                // arrive.
                pendingItem = item;

                // Listener to show results of getting track info
                final MetadataListener listener = new MetadataListener() {

                    @Override
                    public void onMetadata(final TrackMetadata metadata) {

                        // A null result goes through failure(), which shows the item's own title
                        // and description.
                        if (metadata == null) {
                            failure();
                            return;
                        }

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(3);

                                    // The metadata title wins when non-empty. Otherwise the item's
                                    // title is used, and the other fields come straight from the
                                    // metadata, possibly null.
                                    trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ?
                                            metadata.title :
                                            item.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void failure() {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                };

                // Asset tracks are read from the app's assets. The task gets an
                // AssetFileDescriptor instead of a uri.
                if (item.isAsset()) {

                    // Get track info from asset file
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {

                        String fileName = item.uri;

                        String path = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null or
                        // empty folder opens "a.mp3".
                        path = path != null && !"".equals(path) ? (path + "/" + fileName) : fileName;

                        AssetFileDescriptor fd = getAssets().openFd(path);
                        task.execute(fd);
                        return;

                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, showing only
                        // the item's title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(3);

                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Get track info from remote file
                RemoteInfoTask task = new RemoteInfoTask(listener);
                // Any item that is neither a live stream nor an asset is queried by its uri.
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item, the spinner is discarded and an error toast shows.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio5555.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last step of the ringtone chain. Request codes 1 to 3 are the types set in
     * saveWithStoragePermission, and a grant saves the sound for pendingTrackIndex. An empty
     * result array means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, granted or not.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status picks the route: EXPANDED
     * expands again, SAVED reloads with a 24 h age. Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio5555_PlaylistManager.getStatus(Radio5555.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the PlaylistManager to build the playlist from the resource arrays. The result comes
     * back as a PLAYLIST_EXPANDED broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {

        // Start Playlist Manager service to create playlist media files and expand playlist
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio5555_PlaylistManager.class);

        // Only metadata is set here (name, source, modes, id). The manager fills in the tracks
        // from the resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio5555/radio_playlist_163255_130378_5555";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The manager reads this static playlist when it runs, so it must be set before
        // startService.
        Radio5555_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5555_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5555_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5555_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5555_track_types);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5555_playlist.json");
        // The manager also writes the expanded playlist to the JSON file, which later loadPlaylist
        // calls read.
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshProgress();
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored. Any other row click plays that track.
     */
    @Override
    public void onTrackClick(int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio5555");
    }

    /**
     * Adds entries for one track. The menu item id is the track index and the group id is the
     * action, as decoded by onContextItemSelected. Invalid indices get no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {

            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony. The notification, alarm and share
            // entries depend only on their flags.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves dialog and fetch state under the keys onCreate reads back. The scroll offset is taken
     * from the live dialog while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only a showing dialog updates the offset. Otherwise the key is not written, and onCreate
        // reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The START intent is only used for binding here, and
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field. Every start therefore registers exactly one of each with the local
        // broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls in case the service is already bound. Otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    /**
     * Looks the time view up on first use. onStop does not clear this field, so the lookup happens
     * once per activity.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is always updated, so it can be saved even before the view is found.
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
     * Makes the track current locally and in the service, then sends a play intent with its index.
     * An invalid index, a missing adapter or an unbound service returns after only the local index
     * was set.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter. If the adapter has no row at this index, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Nulling the view forces updateNowPlayingUi to set the title from the service again,
        // since it only sets the title when this field is null.
        trackTitleView = null;

        // If the service is not bound, the play intent itself is used for binding, and
        // onServiceConnected then refreshes the controls.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Hands a track to SetRingtoneService for the given RingtoneManager type, after checks.
     * External storage must be mounted, the playlist and item must exist, the item must not be a
     * live stream, and a ringtone needs telephony. Each failure shows a toast.
     */
    private void saveTrackAsRingtone(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder (used for asset paths)
                    // and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to a display name. Alarm, ringtone and notification are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * From Android 6.0 (API 23), changing system sounds needs the user-granted write-settings
     * access that Settings.System.canWrite reports. Older versions always return true.
     */
    private boolean canWriteSettings() {

        boolean writeSettingsAllowed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            writeSettingsAllowed = Settings.System.canWrite(this);

        } else {
            writeSettingsAllowed = true;
        }

        return writeSettingsAllowed;
    }

    /**
     * Reuses one Toast, replacing its text on each call. Null or empty messages show nothing.
     */
    private void showToast(final String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Radio5555.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It stores the
     * request, then asks for confirmation before opening the system settings page for this
     * package.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                                // Request code 50 is what onActivityResult looks for to resume the
                                // chain.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio5555.this.pendingRequestType = -1;
                                Radio5555.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio5555.this.pendingRequestType = -1;
                        Radio5555.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Releases what onStart acquired and stops every UI timer. The service keeps running on its
     * own, since only the binding is dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio5555_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if bound. Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updateNowPlayingUi set the title again.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            // Removes the pending progress tick and stops blinking, leaving the time visible.
            currentTimeView.removeCallbacks(progressUpdater);
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshProgress();
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. A colour of -1 means the
     * toolbar theme's text colour is used, which is kept only when the theme attribute resolves to
     * a non-zero id.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == -1) {

            themeColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeColor));
            }

        } else {
            normalColor = themeColor;
        }

        // accentColor starts equal to normalColor and is derived from the toolbar theme style when
        // that resolves.
        accentColor = normalColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int themedToolbarColor = ThemeUtils.getThemeStyle(this, themeResId);
            accentColor = ThemeUtils.getAccentColor(themedToolbarColor, normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged. The text colour is always
     * applied through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * The preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads shuffle mode from the local playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {

        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {

            // Get mode from playlist if it exists
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {

                // Get mode from audio service if it exists
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Passes the playlist to the manager through its static slot and asks it to write the JSON
     * file. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {

        // Start Playlist Manager service to save current playlist
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.action.SAVE",
                null,
                this,
                Radio5555_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5555_playlist.json");
        Radio5555_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Saves the first fully visible row, the player state and the current index in this activity's
     * preferences. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            // When no row is fully visible, -1 comes back and is stored as 0.
            int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewPosition == -1) {
                viewPosition = 0;
            }

            // Save current view settings
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewPosition);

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
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped. It does not check playback state.
     */
    private boolean isPlayingThisPlaylist() {

        boolean result = false;

        if (audioService != null && playlist != null) {

            Playlist selectedPlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(selectedPlaylist);
        }

        return result;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony. A missing TelephonyManager also
     * returns true.
     */
    private boolean hasTelephony() {

        boolean telephonyPresent = false;

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephonyPresent = true;
        }

        return telephonyPresent;
    }

    /**
     * Attaches a PlaylistAdapter the first time, or swaps its playlist later, then restores the
     * saved scroll position. It also consumes any pending auto-play request, under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio5555));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore view settings
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // With no saved value it scrolls to row 0.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and the service, so without the service the request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean skipToPendingTrack = false;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    skipToPendingTrack = true;
                } else if (audioService.isPaused() && !playingThisPlaylist) {
                    skipToPendingTrack = true;
                } else {
                    skipToPendingTrack = false;
                }

                if (skipToPendingTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {

                boolean skipToFirst = false;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    skipToFirst = true;
                } else if (audioService.isPaused() && !playingThisPlaylist) {
                    skipToFirst = true;
                } else {
                    skipToFirst = false;
                }

                if (skipToFirst) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, this returns before autoPlayFirst is cleared.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Expands the refresh item's progress view. Before the menu exists, it sets
     * startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {

        boolean deferUntilReady = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            deferUntilReady = true;
        }

        startProgressWhenReady = deferUntilReady;
    }

    /**
     * Syncs title, time and buttons with the service, but only when the service holds this
     * playlist. Otherwise the controls keep their state.
     */
    private void updateNowPlayingUi() {

        // Update Play/Pause buttons and time display

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is set only when the view reference is null, which happens on first
                // use or after playTrack or onStop. Later title changes come from
                // NOW_PLAYING_TEXT_CHANGED broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int posn = audioService.getPosition();
                if (posn != -1) {
                    setCurrentTimeText(TimeFormatter.format(posn));
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps only one progress chain running, even when
                        // this method runs repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // Set pause/play button appearance
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs every 1000 ms while the service plays, re-posting itself. It stops when playback stops
     * or the service reference is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int posn = audioService.getPosition();
                if (posn != -1) {
                    seekBar.setProgress(posn);
                    setCurrentTimeText(TimeFormatter.format(posn));
                } else {
                    seekBar.setProgress(posn);
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // The next tick is posted on the same view that ran this one, and only while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                int posn = audioService.getPosition();
                if (posn != -1) {
                    setCurrentTimeText(TimeFormatter.format(posn));
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    /**
     * Updates the controls from the service's local broadcasts. It ignores everything while the
     * service's playlist is another screen's, so shared service events do not repaint this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Checked before the action, so all five broadcast types are filtered the same way.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is null or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    // Stopped resets progress to zero, shows the play button, ends blinking and
                    // clears the title, unless it already shows no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused shows the play button and starts the blinking time. Playing and
                    // Preparing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:

                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Preparing takes the new title from the service and shows pause ahead of
                    // playback, with the time reset to 0:00.
                    case Preparing:

                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes from the SEEK_POSITION extra, default 0. It is shown on the
                // seek bar when one is known, and always as text.
                if (seekBar != null) {
                    int duration = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setCurrentTimeText(TimeFormatter.format(duration));
                } else {
                    int duration = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(duration));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String itemText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped with a real title still shown, the
                // title is blanked instead of using the supplied text.
                if (itemText == null || itemText.length() == 0) {
                    itemText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore whatever itemText is supplied
                    itemText = "";
                }
                setTrackTitle(itemText);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {

                // A service error message replaces the track title. A missing message changes
                // nothing.
                String err = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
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
     * Receives the PlaylistManager results started by loadPlaylist, expandPlaylist and
     * savePlaylist, and installs loaded or expanded playlists in the list and service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract data included in the Intent
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Got saved copy of current configuration of playlist

                boolean autoPlayAdvance = false;
                // Worked out before the local playlist is replaced: true if the service has no
                // playlist or holds the old local one. It can only be true when audioService is
                // non-null.
                if (audioService != null) {
                    autoPlayAdvance = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the replacement, so it is carried over from the
                // old playlist or the service. Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Radio5555_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new playlist's index and state with what the service is playing
                    // before it is shown or handed over.
                    syncPlaylistWithService(playlist);

                    // Show list
                    refreshPlaylistView();

                    // Resave playlist after restoring state
                    savePlaylist();

                    // Hands the fresh instance to the service when the service had none or was
                    // already using this screen's playlist.
                    if (autoPlayAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Start Playlist Manager service to create playlist media files and expand playlist
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except the playlist is not saved here, since the
                // expand request already asks the manager to save. The spinner is stopped even
                // when no playlist came back.
                boolean autoPlayAdvance = false;
                if (audioService != null) {
                    autoPlayAdvance = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist expandedPlaylist = Radio5555_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Show list
                    refreshPlaylistView();

                    if (autoPlayAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();

            } else if ("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Ignore

            } else if ("com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error stops the spinner. Load and save errors are ignored
                // here.
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (stateString != null) {

                    PlaylistStatus oldStatus = PlaylistStatus.valueOf(stateString);
                    switch (oldStatus) {

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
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
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * the service's current item. It reports whether anything changed, so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio5555 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {

            boolean playlistDataChanged = false;

            if (radio.playlist != null && radio.audioCacheService != null) {

                // fileExists below is true only when NetworkState.isWifi() holds and the cached
                // file is found.
                boolean canWriteToStorage = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {

                    // If the service plays another playlist, AudioItem.empty() stands in as the
                    // selected item, so no item of this playlist matches it.
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem selectedAudioItem = isPlaylistPlaying ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String filePath = audioItem.uri;
                        // The loop checks isCancelled on each pass, so onStop's cancel ends the
                        // scan between items.
                        boolean isSelectedItem = audioItem.matches(selectedAudioItem);

                        if (radio.audioCacheService.isTracked(filePath)) {

                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);

                            // If item is saved, find out if downloaded file exists
                            if (cacheItem.downloaded) {

                                // A record marked downloaded whose file is not found loses the
                                // flag. A DOWNLOADED state record is turned into the flag when the
                                // file exists, or reset to NONE otherwise.
                                boolean fileExists = canWriteToStorage ? radio.cachedFileExists(cacheItem.fileName) : false;

                                if (!fileExists) {

                                    radio.audioCacheService.setDownloaded(filePath, false);
                                    playlistDataChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists = canWriteToStorage ? radio.cachedFileExists(cacheItem.fileName) : false;
                                if (fileExists) {

                                    radio.audioCacheService.setDownloaded(filePath, true);

                                } else {

                                    // Download file is missing for some reason; just clear the entry
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                playlistDataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are handed to the download queue when downloads are
                            // allowed, except live streams and non-downloadable items.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current one becomes STOPPED.
                                if (!isPlaylistPlaying || !isSelectedItem) {
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    playlistDataChanged = true;
                                }
                            }
                        }

                        // Update now playing status of the selected item
                        if (isPlaylistPlaying && isSelectedItem) {
                            // The current item is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left as is otherwise.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                }
                                playlistDataChanged = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                playlistDataChanged = true;
                            }
                        }
                    }
                } else {

                    // Without a service, only the file checks run; play states are left as they
                    // are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String filePath = audioItem.uri;
                        if (radio.audioCacheService.isTracked(filePath)) {

                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);

                            // If item is saved, find out if downloaded file exists
                            if (cacheItem.downloaded) {

                                boolean fileExists = canWriteToStorage ? radio.cachedFileExists(cacheItem.fileName) : false;

                                if (!fileExists) {

                                    radio.audioCacheService.setDownloaded(filePath, false);
                                    playlistDataChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists = canWriteToStorage ? radio.cachedFileExists(cacheItem.fileName) : false;
                                if (fileExists) {

                                    radio.audioCacheService.setDownloaded(filePath, true);

                                } else {

                                    // Download file is missing for some reason; just clear the entry
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                playlistDataChanged = true;
                            }
                        }
                    }
                }

            }

            // Boxed for the untyped AsyncTask result that onPostExecute casts back.
            return new Boolean(playlistDataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {

            // Refresh the playlist, in case any cache items have changed
            Boolean playlistDataChanged = (Boolean) result;

            // A cancelled task or an unchanged result causes no redraw.
            if (!isCancelled() && playlistDataChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
