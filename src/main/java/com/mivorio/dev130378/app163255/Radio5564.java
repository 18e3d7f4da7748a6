/*
 * Drives a radio screen that lists tracks from a playlist in a RecyclerView and controls playback
 * through a bound AudioService, with a playlist manager service and an audio cache service
 * alongside it. Playlists pass to and from Radio5564_PlaylistManager through its static
 * current-playlist slot plus start intents. The replies come back as local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a sync with the service and an adapter
 * refresh. onStart binds the audio service and registers three receivers, and onStop undoes each
 * of those, so broadcasts only reach the screen while it is started. Track info is fetched by
 * background tasks that post back to the UI handler, moving from a progress dialog to an info
 * dialog.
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
 * Serves as the click listener for the control buttons and indicators, and as the adapter's
 * row-click and row-context-menu listener; updateAdapter passes this activity to the
 * PlaylistAdapter constructor for those roles.
 */
public class Radio5564 extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener
{

    // Permission request IDs, also used as context menu groups
    private static final int RINGTONE_REQUEST_LEGACY = 1;
    /**
     * The three ringtone codes do three jobs at once: context menu group, sound type for
     * setSoundWithPermission, and permission request code. Because of this,
     * onRequestPermissionsResult can tell which sound to set from the request code alone.
     */
    private static final int RINGTONE_NOTIFICATION_REQUEST_LEGACY = 2;
    private static final int RINGTONE_ALARM_REQUEST_LEGACY = 3;
    /**
     * Request code that onActivityResult watches for when the system write-settings screen
     * returns; it belongs to the activity-result code space, not the permission one.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups
    private final static int EXTRA_SHARE_ID = 4;
    /**
     * Groups 4 and 6 share one ID space with the ringtone groups 1 to 3 and the groups 11 to 19
     * handled in onContextItemSelected. All of these values must stay distinct, because that
     * method routes only by group.
     */
    private final static int EXTRA_TRACK_INFO_ID = 6;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog and removeDialog. Preparing the progress dialog starts the fetch, and
     * the fetch's callback replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Hold the sound type and track index of a ringtone request while a permission dialog or the
     * system settings screen is open; -1 in either means nothing is pending.
     * setSoundWithPermission and requestWriteSettings set them, and they are cleared on cancel,
     * refusal or once a result has been handled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Sets the track as a sound once WRITE_EXTERNAL_STORAGE is held. Without it, a rationale
     * dialog comes first when the platform asks for one; otherwise the permission is requested
     * straight away with the sound type as request code. In both cases onRequestPermissionsResult
     * finishes the job using pendingPermissionTrack. With the permission already granted, type 1,
     * 2 or 3 maps at once to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is the request code, so the answer
                                        // arrives in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio5564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel, like any button other than OK, drops the pending
                                        // request so that a later result cannot resume it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type other than 1, 2 or 3 matches no case and sets nothing, but the pending fields
            // are still cleared below.
            switch (type) {
                case RINGTONE_REQUEST_LEGACY:
                    setRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_NOTIFICATION_REQUEST_LEGACY:
                    setRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_ALARM_REQUEST_LEGACY:
                    setRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button, so the caller's cleanup still runs in that case.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 means not yet set. onCreate fills it from AppNameResolver.resolveId, and share
     * texts pass it to AppNameResolver.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private int controlsColor;
    /**
     * These flags decide which context menu entries exist and whether the toolbar share action is
     * kept. Only sharing starts enabled, so the ringtone, notification and alarm entries stay out
     * of the menu unless these fields change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // Presentation
    private int textColor = 0xdfffffff;
    /**
     * textColor is the tint that applyThemeColor gives the control icons and texts, and themeColor
     * is derived from it and the toolbar theme. Both start at the same ARGB value.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Asks the playlist manager to load the saved playlist, unless it is older
     * than the given age.
     * @param maxAgeMillisecs
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // PlaylistManagerReceiver handles the reply. On PLAYLIST_LOADED it adopts the manager's
        // current playlist; on PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.LOAD",
                null,
                this,
                Radio5564_PlaylistManager.class);
        // The same file name is given by expandPlaylist and savePlaylist, so loading, expanding
        // and saving all work on one stored playlist.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5564_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist handed over has no entries, only the same name, id and modes as the one
     * built in onCreate. The resource arrays travel as extras for the manager to expand.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio5564_PlaylistManager.class);

        // Save a copy of the playlist to be expanded, so service can access it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio5564/radio_playlist_163255_130378_5564";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio5564_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four array resources are the same ones onCreate passes to fromResources, so an
        // expanded list comes from the same track data.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5564_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5564_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5564_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5564_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5564_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);        // Tell service to save after expanding

        startService(intent);

        // Shows the refresh action view now, or flags it for onCreateOptionsMenu if the menu is
        // not built yet. PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it again.
        updateRefreshIcon();
    }

    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Most code checks it
     * for null, since actions can arrive before the binding completes.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * bindRequested keeps onStart from binding a second time while a bind is under way. audioBound
     * turns true only in onServiceConnected, and onStop resets both once the activity is bound.
     */
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Set when the refresh action view was wanted before refreshItem existed. onCreateOptionsMenu
     * replays it, and it survives recreation under STATE_STARTED.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * manager. It selects the load path in onCreate, the save in onStop and the reload in
     * onRestart, and survives recreation under STATE_EXPANDABLE.
     */
    private boolean playlistExpandable;
    private static boolean initialized = true;

    private MenuItem refreshItem;

    /**
     * cacheService is set only by cacheConnection. Several context actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;

    /**
     * Bundle keys written in onSaveInstanceState; onCreate reads each one back under the same key.
     */
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STARTED = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS = "StatusText";

    /**
     * State of the track info flow. trackInfoItem and trackInfoTask are set while a fetch runs and
     * cleared when it ends or is cancelled. The trackInfo strings are what the info dialog shows,
     * and showingTrackInfo is true while that dialog is up. lastBadHtml is declared volatile, so a
     * write from any thread is seen by later reads.
     */
    AudioItem trackInfoItem;
    TrackInfoTask2 trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState.
     */
    private final static String PREF_LAST_TRACK = "currentTrack";
    private final static String PREF_LAST_STATE = "playerState";

    /**
     * Lowercasing gives radio, so the result is radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady so that onCreateOptionsMenu can expand the view later.
     */
    private void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu rebuild does not expand the view again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * A named preference file that setShuffleMode and setRepeatMode write to. It differs from
     * getPreferences(MODE_PRIVATE), used by savePlaybackState and updateAdapter, which is private
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the UI playlist first, then from the audio service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {

            // No default mode, try playlist or audio service
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode into both the UI playlist and the service's playlist, which can be different
     * objects, then stores its name under PLAYLIST_MODE. The toast shows only for non-empty text,
     * so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Used when a loaded or expanded playlist arrives, so such playlists start with repeat OFF.
     * The repeat indicator also uses it when the playlist has no mode.
     */
    private Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service is told through setRepeatMode rather than by writing its playlist field, unlike
     * setShuffleMode. The mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible, and blinkVisible holds the
     * state for the next tick. Nothing happens before the time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Periodically refreshes the seek bar and time text while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so a
            // pause or stop ends the loop after one last update. The seek bar branch returns, so
            // the view-only branch below does not post a second callback.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text resets to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Without a seek bar the callback is posted on the time view; updatePlaybackUi
                    // and onStop add and remove it on that same view.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Makes the time text blink, as while paused
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops the blinking and leaves the time text visible
    private void stopBlinking() {
        // The view is forced visible because the blinker may have stopped on an invisible tick.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again when needed, because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Caches the time view on first use. The progress loop, updatePlaybackUi and the broadcast
     * receiver all set the time through here.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Asks the next audio-service connection or adapter update to start track 0. onCreate sets it
     * false, and both consumers clear it once handled.
     */
    private boolean startPlaybackPending;
    private TrackInfoTask loadTask;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Drops the task references at once, then on the UI handler swaps the progress dialog for the
     * info dialog. An empty result shows only the item title. Otherwise the stream's song title
     * follows after a blank line: title Station A and song title Song B give Station A, two line
     * separators, then Song B.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newLine = System.getProperty("line.separator");
                    // info == StreamInfo.empty() compares references, so only the shared empty
                    // instance counts as empty here.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String metaTitle = info.getSongTitle();
                        if (metaTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metaTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // format string resource.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                                .append(newLine).append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result has just set lastBadHtml to this URI in the stream listener,
                    // so it logs Invalid 7.html. A result with data logs Valid 7.html, unless that
                    // URI had been marked bad before.
                    String saneUrl = isNewHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", saneUrl);
                }
            });
        }
    }

    /**
     * Only the most recent failing URI is remembered. For example, after stream A fails and then
     * stream B fails, A is fetched again the next time it is asked for.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks whether a file exists at
     * the path the service derives from that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the "listening to" text for the given track, made of its title,
     * its artist, album and year in brackets and, if shareable, its URL.
     *
     * @param item AudioItem representing the track
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        String space = " ";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                result = title;
                // Brackets appear only when at least one of artist, album or year is set. For
                // example, title Song with album Live and year 2001 gives Song (Live, 2001), and
                // title Song with artist A gives Song (A).
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            // Format: "artist, album"
                            result += ", " + album;
                        }
                        if (haveYear) {
                            // Format: "artist, album, year" or "artist, year"
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        // Format: "album"
                        result += album;
                        if (haveYear) {
                            // Format: "album, year"
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        // Format: "year"
                        result += year;
                    }
                    result += ")";
                }
                // A shareable item adds its URI after a space, for example Song (Live, 2001)
                // followed by the URI.
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += space;
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI is used alone, and with neither the result stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // The result is passed through the listening_to format string on every path, including the
        // empty one.
        return getString(R.string.listening_to, result);
    }

    private int lastRotationValue = -1;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row that savePlaybackState stored. Once both the playlist and the service exist, it consumes
     * one pending start: the intent's autoPlayIndex, or else startPlaybackPending starting at
     * track 0. A track starts only when the service is stopped, or paused on a different playlist,
     * so playback already on this list is left alone.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            // Adapter does not exist, create a new one
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio5564);
            recyclerView.setAdapter(adapter);
        } else {

            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing was saved, so a first visit shows the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // If we got a valid index from an intent,
        if (autoPlayIndex >= 0) {

            // Check if new playlist is identical to the one being played
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // If audio service is stopped,
            // or audio service is paused and we are about to play a different playlist,
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }

            // Indicate we're done
            autoPlayIndex = -1;

        } else {

            // Nothing to do unless playback has to be started
            if (!startPlaybackPending) {
                return;
            }

            // Check if new playlist is identical to the one being played
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // If audio service is stopped,
            // or audio service is paused and we are about to play a different playlist,
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        // Indicate we're done
        startPlaybackPending = false;
    }

    /**
     * Index from the AutoPlayTrack intent extra, or -1 when there is none. It is read only on a
     * fresh start, so recreation does not replay it, and it is reset to -1 once acted on.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The service instance comes from the binder's serviceRef, and later steps check it
            // for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            audioBound = true;

            // Update controls to reflect current state
            updatePlaybackUi();

            // If the service is paused on this playlist, let the time text blink
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Make sure a playlist is available
            if ((playlist != null) && (audioService != null)) {

                // Check the audio service for its playlist
                Playlist temp = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs the UI's wins: the UI adopts that
                // object, so both sides see the same current index and state. An empty or missing
                // service playlist receives the UI's instead. A different non-empty list stays in
                // the service untouched.
                if ((temp != null) && (temp.size() != 0)) {
                    // If the playlist in audioService is "the same" as playlist,
                    if (playlist.isSameAs(temp)) {
                        // Time to connect audio service's playlist with UI's
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // If the audio service has no playlist, put current playlist into service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we have a pending auto-play,
                if (autoPlayIndex >= 0) {

                    // Play the track
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayIndex);
                    }

                    // Indicate we're done
                    autoPlayIndex = -1;
                    startPlaybackPending = false;

                    // If pending start,
                } else if (startPlaybackPending) {

                    // Start at beginning
                    playTrack(0);

                    // Indicate we're done
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Calls selectFile with audio_cache.dat, then loadAndMerge with Radio5564_cache.dat,
            // in that order, as soon as the service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio5564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // loadTask is dropped along with the connection flag.
            loadTask = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * With -1 the text color comes from the toolbar theme when that attribute resolves to a theme;
     * if not, textColor keeps its previous value. themeColor starts as textColor and is replaced
     * by the theme's accent color computed against it. The icons are tinted with SRC_IN, which
     * keeps each icon's shape and replaces its color.
     */
    private void applyThemeColor(int color) {

        // -1 picks a text color that suits the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // Blend the text color with the toolbar theme's background
        themeColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }

        // Change icon colors to match

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 for the background means no swatch color, so the controls keep their background. The
     * title color goes through applyThemeColor on every call, where -1 again falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int titleTextColor) {
        if (bodyBackgroundColor != -1) {
            controlsColor = bodyBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Negative indexes are ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio5564");
    }

    /**
     * Each entry's item ID is the row index and its group ID is the action, which
     * onContextItemSelected decodes. Nothing is added for an invalid index. The info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            // Replace the title based on the position
            if (playlist.isValidIndex(index)) {
                AudioItem menuItem = playlist.getItem(index);
                if (menuItem != null) {
                    menu.setHeaderTitle(menuItem.title);
                    menu.add(EXTRA_TRACK_INFO_ID, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_REQUEST_LEGACY, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(RINGTONE_NOTIFICATION_REQUEST_LEGACY, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(RINGTONE_ALARM_REQUEST_LEGACY, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(EXTRA_SHARE_ID, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Routes by group ID and uses the item ID as the track index. A case whose flag is off breaks
     * out of the switch and still returns true; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        // Item ID -1 is not a row index, so that item is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The item ID holds the track index
        int index = itemId;
        int groupId = item.getGroupId();

        if (groupId == EXTRA_TRACK_INFO_ID) {
            if (playlist != null) {
                AudioItem menuItem = playlist.getItem(index);
                if (menuItem != null) {
                    if (menuItem.type.isLiveStream()) {
                        trackInfoItem = menuItem;
                        // Showing the progress dialog calls onPrepareDialog, which starts the
                        // fetch for trackInfoItem.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    } else {
                        trackInfoItem = menuItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            return true;
        }

        boolean played = false;
        switch (groupId) {

            case RINGTONE_REQUEST_LEGACY:
                if (ringtoneAllowed) {
                    // When canWriteSettings is false, requestWriteSettings sends the user to the
                    // system screen, and onActivityResult later resumes through
                    // setSoundWithPermission with the stored type and index.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_REQUEST_LEGACY, index);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_LEGACY, index);
                    }
                    return true;
                }
                break;

            case RINGTONE_NOTIFICATION_REQUEST_LEGACY:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_NOTIFICATION_REQUEST_LEGACY, index);
                    } else {
                        requestWriteSettings(RINGTONE_NOTIFICATION_REQUEST_LEGACY, index);
                    }
                    return true;
                }
                break;

            case RINGTONE_ALARM_REQUEST_LEGACY:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_ALARM_REQUEST_LEGACY, index);
                    } else {
                        requestWriteSettings(RINGTONE_ALARM_REQUEST_LEGACY, index);
                    }
                    return true;
                }
                break;

            case EXTRA_SHARE_ID: {
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(index);
                        if (menuItem != null) {

                            // The item's description is shared as plain text through ACTION_SEND.
                            // An empty text falls back to the app name resolved with
                            // defaultAccentColor.
                            String text = buildNowPlayingText(menuItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, defaultAccentColor));
                            }

                            // Create the intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // If intent is available,
                    if (intent != null) {

                        // Start the share activity
                        startActivity(intent);

                        return true;
                    }
                }
            }
            break;

            // Builds a PLAY intent for the service carrying the index, player type, playlist id,
            // manager prefix and title, then wraps it in a PendingIntent for the download. Each
            // PendingIntent gets a fresh request code from IdGenerator.next(), so two downloads do
            // not share one.
            case 11:
                // Download the item and play it once it's ready
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(index);
                    if ((menuItem != null) && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist sourcePlaylist = playlist;
                        String selectedTitle = menuItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app163255.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        if (sourcePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID",
                                    sourcePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5564_PlaylistManager.getActionPrefix());
                        if ((selectedTitle != null) && !selectedTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", selectedTitle);
                        }
                        Intent playlistLoadIntent = Radio5564_PlaylistManager.createLoadIntent(this,
                                "Radio5564_playlist.json");
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on the same playlist file name.
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (pIntent != null) {
                            // A bound cache service takes the PendingIntent directly. Otherwise
                            // the same PendingIntent travels in a DOWNLOAD intent to
                            // AudioCacheService with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(menuItem.uri, false, true, pIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", menuItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pIntent);
                                startService(intent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Start the item's download now, ready for playing later
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(index);
                    // Unlike the case above, no PendingIntent is attached and AUTOPLAY is false.
                    if ((menuItem != null) && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(menuItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", menuItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the item's download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem menuItem = playlist.getItem(index);
                    if (menuItem != null) {
                        cacheService.cancelDownload(menuItem.uri);
                    }
                }
                break;

            // Both groups play the track and count as a started play.
            case 14:
            case 15:
                playTrack(index);
                played = true;
                break;

            case 16:
                // Pause the item if it is the one being played
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the item if it is the one being played
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Stop the item if it is being played and reset its cache progress
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {

                        // Notify the list that something has changed
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the item from the cache
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(index);
                    if (menuItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(menuItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", menuItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play-starting cases set played, so one Play event is logged per started track.
        if (played) {
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio5564");
        }
        return true;
    }

    /**
     * Saves the track info flow so that a rotation during a fetch, or with the info dialog open,
     * can be restored by onCreate. The scroll offset is written only while the dialog is showing;
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putSerializable(STATE_GETTING_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_STARTED, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS, statusText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString(PREF_LAST_STATE, playlist.playerState.name());
                    editor.putInt(PREF_LAST_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START intent with BIND_AUTO_CREATE, so the service is created for the
        // binding if it is not running. The intent, with its PLAYER_TYPE extra, goes to the
        // service's onBind.
        if (!audioBound && !bindRequested) {

            // Bind to AudioService to populate the controls
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register it twice. onStop unregisters it and nulls the field again.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Updates the controls only while the service holds this playlist. The title is written only
     * when trackTitleView is null, which happens after onStop or playTrack cleared it;
     * setTrackTitle caches the view again. Removing the progress callback before posting it keeps
     * repeated calls from stacking callbacks on the time view.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                setTimeText((time != -1) ? TimeFormatter.format(time) : "0:00");

                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause replaces play only when playback is on and the service holds this playlist, so
     * playback started by another screen leaves this one showing play.
     */
    private void updatePlayButtons(boolean playing) {

        boolean play = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also keeps the text in statusText, which is saved across recreation and compared with the
     * no_track string by the broadcast receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether it is playing,
     * paused or stopped. False when either playlist is missing.
     */
    private boolean isPlayingPlaylist() {

        boolean playingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist other = audioService.getPlaylist();
            playingPlaylist = playlist.isSameAs(other);
        }
        return playingPlaylist;
    }

    // Hands the playlist to the audio service, keeping the service's current track if it plays the same list
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepare();
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one. When they match, nothing moves. When they
                // differ but are the same list, the service's position is carried over. When they
                // are not the same list, the method returns and the service keeps its own
                // playlist.
                if (!other.matches(playlist)) {
                    if (!other.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 and its item 3 is the current item, so 3
                    // is used. If item 3 differs because the list changed, the current item is
                    // looked up in the new list, first by item and then by URI; if it is found at
                    // 5, 5 becomes the new current index. A -1 result leaves the new list's index
                    // as it was.
                    int serviceIndex = other.getCurrentIndex();
                    if ((serviceIndex == -1) ||
                            !AudioItem.areSame(other.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Key information that needs to be retained
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new list ends up in the
            // service unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager reports
        // that it is already saving.
        if (playlistExpandable &&
                !Radio5564_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync, if active
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only after a completed connection, and it clears both binding flags so
        // the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Stop monitoring AudioService broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop monitoring SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop monitoring PlaylistManager broadcasts
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release resources related to track title
        trackTitleView = null;

        // Cached views are dropped so the next use looks them up again. The progress loop,
        // blinking and refresh action view are stopped so nothing changes the views while the
        // activity is stopped.
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to save it
     * under the shared file name. The reply comes back as PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.SAVE",
                null,
                this,
                Radio5564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                "Radio5564_playlist.json");
        Radio5564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores the track info state, then chooses how the playlist is obtained. If
     * the manager is idle, an expandable playlist is loaded through it and a fixed one is built
     * straight from the track resources. If the manager is busy, only the flags are recomputed,
     * and the refresh action view is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5564_activity_title);

        // The music_controls stub is filled with the radio control layout. With NO_ID the inflated
        // root keeps the ID it has in that layout.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View controls = v.inflate();
            if (controls == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Fetch play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // fetch pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // fetch stop button
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppNameResolver.resolveId(this);
        }

        // Restore saved fields
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getSerializable(STATE_GETTING_INFO);
            // A fetch that was under way also counts as restoring, so loadPlaylist below gets 0
            // instead of the one-day age.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS);
            // The saved status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the playlist manager isn't already working on the playlist,
        if (!Radio5564_PlaylistManager.isBusy(this)) {

            int typesResId = R.array.Radio5564_track_types;
            int filesResId = R.array.Radio5564_track_files;
            // The types and files arrays decide whether the manager must expand the list or
            // whether it can be built here.
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Always load the saved playlist while track info is shown or pending
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
                        DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS : 0L);
            } else {
                // Create a playlist of the track resources
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Radio5564/radio_playlist_163255_130378_5564";
                // fromResources reads the same four arrays that expandPlaylist passes to the
                // manager.
                Playlist.PlaylistBuilder entries = b.fromResources(this, R.array.Radio5564_track_files,
                        R.array.Radio5564_track_titles, R.array.Radio5564_track_descriptions,
                        R.array.Radio5564_track_types);
                entries.source = Playlist.PlaylistSource.AUTOMATIC;
                entries.shuffleMode = getShuffleMode();
                entries.repeatMode = Playlist.RepeatMode.OFF;
                entries.id = getClass().getName();
                playlist = entries.build();

                // audioService is still null in a new instance, so updateAdapter only sets up the
                // list and scroll position here. The playback part waits for the service
                // connection.
                updateAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                int typesResId = R.array.Radio5564_track_types;
                int filesResId = R.array.Radio5564_track_files;
                playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding,
            if (Radio5564_PlaylistManager.isExpanding(this)) {

                // Start refresh action
                updateRefreshIcon();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotationValue = d.getRotation();
        }

        // Applies the theme's text color before the toolbar swatch arrives; onToolbarSwatchReady
        // may replace it later.
        applyThemeColor(-1);
    }

    /**
     * Keeps share only when it is enabled, and keeps the refresh item only for expandable
     * playlists, remembering it in refreshItem. A refresh view requested before the menu existed
     * is expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items left unhandled go to the superclass, and its false result is passed on. This includes
     * the shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the service playlist's current index only when the service holds this
                // list and has a track; otherwise a toast reports that there is no current track.
                if (isPlayingPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
            {
                // Save the list position so we can restore after refresh
                savePlaybackState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio5564");
                Analytics.logEvent("Radio", "Refresh", null);

                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // then adds the URI of a shareable current item. Without a track, the playlist's
                // current item is described by buildNowPlayingText. An empty text falls back to
                // the app name.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem pitem = playlist.getCurrentItem();
                        text = buildNowPlayingText(pitem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, defaultAccentColor));
                }

                // Create the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                // Start the share activity
                startActivity(intent);

                handled = true;
            }
            break;

            // Shuffle changes are also passed on to the superclass
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // The menu stop reaches the service with the same stop action as the stop
                    // button in onClick.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list position is stored on every pause, so updateAdapter can return to it after a
     * refresh or a new start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Where we create the track info dialogs.  One for "loading" and one for
     * the actual info associated with the track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Fetch the view that will be presented to the user
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so a closed
                                // dialog is not saved as showing.
                                Radio5564.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio5564.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops a running fetch and forgets its item, so a later save does not
                // restore a fetch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Check that there is a view to update
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        text.setText(title);
                    }

                    // Check whether the track has an artist to show
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three are shown
                    // or hidden together, based on whether the value is non-empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Check whether the track has an album to show
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Check whether the track has a year to show
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Check whether there is shoutcast metadata to show
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Check whether the track has a description to show
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                // There are three sources. Live streams use StreamInfoTask on the URI unless it
                // failed last time. Asset tracks read tags through AssetInfoTask from an opened
                // asset file. All other tracks use RemoteInfoTask on the URI. Each path stores its
                // task in trackInfoTask so the progress dialog's cancel can stop it.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only try to fetch stream info if this page hasn't failed before
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.ExpandListener streamListener = new StreamInfoTask.ExpandListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // An empty answer marks this URI as bad, so the next request
                                    // skips the fetch and shows the title alone at once.
                                    if ((info == null) || (info == StreamInfo.empty())) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // Show now what we have
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = item;
                    MetadataListener trackListener = new MetadataListener() {

                        @Override
                        public void onMetadata(final TrackMetadata metadata) {
                            // The file's tags fill artist, album and year; tags that could not be
                            // read leave them blank.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posting keeps the dialog changes on the UI thread, whichever thread
                            // delivers the metadata.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackListener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets in a playlist folder are opened as folder/uri, so folder
                            // radio and uri a.mp3 give radio/a.mp3. A null or empty folder leaves
                            // the uri as it is.
                            String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Start background task up to get the track info
                    RemoteInfoTask task = new RemoteInfoTask(trackListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no item there is nothing to fetch, so the progress dialog is removed and
                // the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

            default:
                break;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen instead of
     * queuing a second one.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Moves the UI playlist to the index, then reads the item through the adapter; unless both an
     * item and a service exist, nothing else happens. The service gets this playlist and a play
     * intent with the index. If no binding exists yet, the same intent is used to bind, and
     * onServiceConnected refreshes the controls later.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);

            // Signal the service to start playback
            startService(intent);

            // Clearing the cached title view lets the next updatePlaybackUi write the new
            // now-playing text.
            trackTitleView = null;

            // Bind if not bound yet, otherwise refresh the controls
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from Android M; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result comes back to onActivityResult with ACTION_MANAGE_WRITE_SETTINGS_REQUEST.
     * Declining or cancelling the dialog clears the pending request.
     */
    private void requestWriteSettings(final int type, final int trackPosition) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case ACTION_MANAGE_WRITE_SETTINGS_REQUEST:
                // The result code from the settings screen is not used. Only canWriteSettings
                // after the return decides whether the pending sound request continues, now
                // through the storage permission check.
                if (canWriteSettings()) {

                    // Resume pending ringtone adjustment
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes equal the sound types, so each case sets its matching sound for
        // pendingPermissionTrack when permission is granted. The pending fields are cleared after
        // every result, granted or not, including unknown codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST_LEGACY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted, so do the file IO
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RINGTONE_NOTIFICATION_REQUEST_LEGACY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted, so do the file IO
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case RINGTONE_ALARM_REQUEST_LEGACY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted, so do the file IO
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // item is valid and not a live stream, and that there is telephony for a ringtone. Each
        // failure ends with a toast. Notification and alarm sounds skip the telephony check.
        String state = Environment.getExternalStorageState();
        boolean externalStorageIsAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageIsAvailable) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ask the playlist for the track
        AudioItem item = null;
        if (playlist.isValidIndex(trackPosition)) {
            item = playlist.getItem(trackPosition);
        }

        // If we got an item,
        if (item != null) {

            // Is the item a live stream?
            if (item.type.isLiveStream()) {

                // Warn the user
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone needs a phone
            boolean isTelephone = hasTelephony();
            if (!isTelephone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();

                return;
            }

            // Start service to set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {

            // Warn the user
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Returns the display name of the given ringtone type.
     *
     * @param ringtoneType One of {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_NOTIFICATION},
     *                     or {@link RingtoneManager#TYPE_RINGTONE}.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                // Any value other than the three RingtoneManager types throws, so every caller
                // must pass one of them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed to loadPlaylist on a normal start and when
     * onRestart finds a SAVED status.
     */
    private static final long DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;   // One day

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist, so only this
            // screen's playback moves its controls.
            if (!isPlayingPlaylist()) {
                // Don't affect this activity's UI unless it is using the player
                return;
            }
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows pause and a zeroed time. Stopped resets the progress and clears
                // the title unless it already reads no_track. Playing refreshes the controls from
                // the service, and Paused shows play and starts blinking. Every state change then
                // redraws the list.
                switch (state) {

                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:

                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        updatePlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    case Paused:

                        updatePlayButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the seek bar and the formatted
                    // time, and defaults to 0 when the extra is missing.
                    int msecs = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                } else {
                    int msecs = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msecs));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it was.
                String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // An asynctask to check cache status matches play/download states.
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Must be set before execute. The background pass reads the owner's playlist, cacheService
         * and audioService directly.
         */
        Radio5564 owner;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist list = owner.playlist;
            boolean contentDirty = false;
            if ((list != null) && (owner.cacheService != null)) {

                // cacheAllowed holds NetworkState.isWifi(). While it is false, downloaded flags
                // are cleared even when the cached file exists.
                boolean cacheAllowed = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // With a bound audio service this branch also updates play states; the other
                    // branch only checks downloads.
                    boolean isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // First test downloaded items to ensure cache hasn't been
                            // evicted in the meantime
                            if (owner.cacheService.isTracked(url)) {
                                CacheItem c = owner.cacheService.getCacheItem(url);
                                // A downloaded flag without a usable file is cleared. A DOWNLOADED
                                // state without the flag becomes the flag when the file is there,
                                // or NONE when it is not.
                                if (c.downloaded) {
                                    if (!(cacheAllowed && owner.isCachedFileAvailable(c.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        contentDirty = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && owner.isCachedFileAvailable(c.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    contentDirty = true;
                                }
                                CacheItem.CacheState status = c.state;

                                // Queued items are queued again only when downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING state left on an item that is not the service's
                                // current one becomes STOPPED.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    contentDirty = true;
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state it is
                            // left unchanged and the item is not counted as a change.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(url, playState);
                                contentDirty = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Test downloaded items to ensure cache hasn't been
                            // evicted in the meantime
                            if (owner.cacheService.isTracked(url)) {
                                CacheItem c = owner.cacheService.getCacheItem(url);
                                // Without an audio service only download consistency is checked;
                                // rows that need no change are skipped with continue, so they do
                                // not mark the content dirty.
                                if (c.downloaded) {
                                    if (cacheAllowed && owner.isCachedFileAvailable(c.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(url, false);
                                } else {
                                    if (c.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && owner.isCachedFileAvailable(c.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                contentDirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(contentDirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean contentDirty) {

            // If the cache states changed, inform the adapter
            if (!isCancelled() && contentDirty && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay is computed before the playlist is replaced, so it compares the
                // service's list with the old UI list. getShuffleMode below also reads the old
                // list's mode.
                boolean autoplay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // What was loaded?
                Playlist sourcePlaylist = Radio5564_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list gets the default repeat mode and the previous shuffle mode, is
                    // synced with the service and shown, and is then stored again through
                    // savePlaylist.
                    syncWithService(playlist);

                    // Update the adapter
                    updateAdapter();

                    savePlaylist();

                    // Update AudioService with UI's playlist
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the playlist is rebuilt through the manager's expand
                // action.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the list the same way as PLAYLIST_LOADED but does not save here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // view is collapsed at the end, even when no playlist came back.
                boolean autoplay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // What was loaded?
                Playlist sourcePlaylist = Radio5564_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {

                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // Update the adapter
                    updateAdapter();

                    // Update AudioService with UI's playlist
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Only an expanding error changes the UI: it collapses the refresh view that
                    // expandPlaylist expanded.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:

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

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and plays its current index, or
                        // 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio5564");
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, prev and next go to it. Otherwise they
                    // only move the local playlist cursor and redraw, so the next play starts from
                    // the new position.
                    if (isPlayingPlaylist()) {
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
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
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                    // the cycle starts from repeatModeDefault, so the first tap chooses ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null) && (playlist.repeatMode != null)
                            ? playlist.repeatMode : repeatModeDefault();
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
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference, so code reached afterwards
        // sees a null service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5564_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status from the manager leads to a new
        // expansion, and a SAVED status to a load with the one-day age. Any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio5564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause resets this flag to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
