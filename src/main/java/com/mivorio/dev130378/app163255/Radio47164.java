/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, which gets play,
 * pause, stop, next and previous as intents. onStart binds the service and registers three local
 * broadcast receivers for playback state, ringtone results and playlist-manager results. onStop
 * saves the playlist, unbinds and unregisters them, so the service reference, receivers and cached
 * views are live only between those two calls. The playlist is built at once from resource arrays,
 * or, when expandable, loaded, expanded and saved as a JSON file by Radio47164_PlaylistManager,
 * which reports back by broadcast. A per-track context menu offers track info dialogs filled by
 * background tasks, cache downloads, sharing, and setting the track as a ringtone, notification or
 * alarm sound behind write-settings and storage permission steps.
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

public class Radio47164 extends MivorioActivity
                               implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Used as the analytics activity type, and lowercased with "_event" appended by
     * getAnalyticsEvent, which gives "radio_event".
     */
    private static final String L_TAG = "Radio";

    /**
     * These request codes are passed to ActivityCompat.requestPermissions and kept in
     * permissionRequestCode; onRequestPermissionsResult and saveTrackWithPermission map each one
     * back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Context menu entries use these values as the group ID and the track index as the item ID, so
     * onContextItemSelected switches on the group. onCreateTrackContextMenu adds only groups 1, 2,
     * 3, 4 and 6; the other groups are handled in onContextItemSelected but are not added there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Options-menu item IDs from radio_list_options_menu, given names so that
     * onOptionsItemSelected can switch on them.
     */
    private static final int MENU_SHARE               = R.id.share;
    private static final int MENU_REFRESH             = R.id.refresh;
    private static final int MENU_GOTO_CURRENT_TRACK  = R.id.goto_current_track;
    private static final int MENU_SHUFFLE_MODE_ON     = R.id.shuffle_mode_on;
    private static final int MENU_SHUFFLE_MODE_OFF    = R.id.shuffle_mode_off;
    private static final int MENU_REPEAT_MODE_OFF     = R.id.repeat_mode_off;
    private static final int MENU_REPEAT_MODE_SINGLE  = R.id.repeat_mode_single;
    private static final int MENU_REPEAT_MODE_ALL     = R.id.repeat_mode_all;
    private static final int MENU_STOP                = R.id.stop;

    /**
     * Dialog ID of the indeterminate progress dialog shown while track info is fetched. The
     * finished info dialog uses the literal ID 2 in onCreateDialog, onPrepareDialog and every
     * showDialog call.
     */
    private static final int INFO_GETTING_TRACK_INFO  = 3;

    private static boolean defaultEnabled = true;

    /**
     * Consulted by isParentReachable with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Settings
    int listeningColor = -1;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Together with pendingTrackIndex, this holds one ringtone, notification or alarm request
     * while permission dialogs or the system settings screen are open. A value of -1 means no
     * request is pending, and every result path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint and text colour that applyToolbarTheme gives the player controls. It is overwritten
     * there from the toolbar theme or from the swatch colour.
     */
    private int themeColor = -536870913;
    private int themeAltColor = -536870913;
    /**
     * Background colour of the music_controls container, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Each of these three flags gates both adding its context-menu entry and acting on that entry
     * in onContextItemSelected. A ringtone also needs a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry, and shareMenuEnabled decides whether the
     * toolbar share action is kept or removed from the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind the last one.
     */
    private Toast toast = null;

    // Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers check it
     * for null, because it is absent until binding completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A non-null value means it is
     * currently registered, which stops onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected and onStop's unbind. onStop clears it together with
     * serviceBinding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that a second onStart before the connection arrives
     * does not bind again.
     */
    private boolean serviceBinding = false;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Same lifecycle as audioServiceReceiver: it is created and registered in onStart, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so that the background reconciliation does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Toggled by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;

    /**
     * Inflated once in onCreateDialog(2) and filled in each onPrepareDialog(2) from the trackInfo*
     * fields below.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * restored in onPrepareDialog, and each newly fetched info resets it to 0 so the dialog opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the whole content of dialog 2. They live in fields so they can be
     * written to and read back from the saved state bundle when the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Serializable so onCreate can see a fetch
     * was in progress, and it is cleared when a task reports back or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask2 infoTask;
    /**
     * URI of the last live stream whose stream info came back null or empty. differsFromLastBad
     * checks it so that the same stream is not fetched again and the cached empty result is shown
     * instead.
     */
    volatile String lastInvalidTrackInfoHtml;

    /**
     * List shown in the RecyclerView. It can be replaced by the service's matching playlist on
     * connect, or by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Carries the in-process broadcasts from the audio service, the ringtone service and the
     * playlist manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true when a configuration change retains state, and reset to false on each onPause.
     */
    private boolean configRetained;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask downloadTask;

    // Whether the playlist can be expanded from its track sources
    private boolean playlistExpandable;

    // Whether or not to show the refresh action
    private boolean refreshActionNeeded;

    // Whether or not to show the refresh progress once the action is ready
    private boolean progressActionPending;

    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it. When it is
     * restored as true, onCreate reloads the saved playlist whatever its age.
     */
    boolean showingTrackInfo;
    /**
     * Requests that track 0 play once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistAdapter consumes it; onCreate sets it to false.
     */
    private boolean pendingAutoPlay;

    // UI
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily on first use. onStop nulls them so the next start looks
     * them up again, and a null trackTitleView also tells syncPlayerUi to write the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Flipped on each blinker tick. Because the view is set to the old value before the flip, the
     * time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter runs with both a
     * playlist and the service present.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Created on the thread that builds the activity, so posting to it brings task callbacks back
     * to that thread before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Binds with the audio service that plays the audio streams and files.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts or hands over the playlist once the service is available, then runs any deferred
        // auto-play. If the service already holds a non-empty playlist that isSameAs this one, the
        // activity takes the service's object so the list shows the service's index and state. If
        // the service holds nothing, it is given this playlist. A different non-empty service
        // playlist is left untouched.
        @Override
        public final void onServiceConnected(ComponentName unusedComponentName,
                                             IBinder binder) {
            // The null checks below guard the case where this lookup yields no service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // This runs before the playlist handoff below, so it only updates the controls when
            // the service already holds a playlist isSameAs this one.
            syncPlayerUi();

            // Returning to a paused playback of this playlist resumes the blinking of the elapsed
            // time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is treated the same as none, so this activity's
                // playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Keeping the service's instance, rather than this activity's own, means later
                    // index and state changes made by the service show up in the list without
                    // copying.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every path in this class that hands a playlist to the service also sets
                        // playerType to 3 and, in most places, turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Set the playlist on the service - this had to wait until the service was connected
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Example: the activity is launched with AutoPlayTrack=2 while the service is
                // paused on this same playlist. Nothing plays, but the index is still reset to -1,
                // and the return also drops any pendingAutoPlay.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }

                // Only reached when no explicit index was requested. It starts from the first
                // track unconditionally, without checking the service state.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference, and serviceBinding
        // keeps its value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Binds with the audio cache service that downloads audio.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared cache file is loaded first and the activity-specific file is passed to
        // loadAndMerge afterwards, so the service's records cover both.
        @Override
        public final void onServiceConnected(ComponentName unusedComponentName,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio47164_cache.dat");
        }

        // The download task reference is dropped along with the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            downloadTask = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the time view and then inverts it. stopBlinking forces the
     * view back to VISIBLE so that it never stays hidden after a pause ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the position and shows it on the seek bar and the time
     * text. It reposts itself only while the service reports playing, so the loop ends by itself
     * on pause or stop, and syncPlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means none is known; the seek bar still receives -1 and the
                    // text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The poll is chained on the seek bar's message queue while the seek bar
                    // exists, and on the time view's queue otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // setCurrentTimeText has already looked up currentTimeView by this point, and
                    // the postDelayed call below relies on that.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Plays the tapped row and logs a play event.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as the -1 a RecyclerView gives for a row without a position, are
        // ignored.
        if (index < 0) return;

        playTrack(index);

        String event = getAnalyticsEvent();
        String label = getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio47164");
    }

    /**
     * Builds the per-track menu. Each entry carries the track index as its item ID and its action
     * as its group ID, and onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone is only offered on hardware that reports a phone type; a device without a
        // radio cannot ring for calls.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio47164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return L_TAG;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from a string array resource and used by the superclass to find parent
     * activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted. Instead the permission is queried again through
        // canWriteSettings, so the outcome depends only on the setting itself.
        if (requestCode == 50) {
            // Handle request for access to write settings
            if (canWriteSettings()) {
                // Resumes the stored request, which may still stop at the storage permission step
                // inside saveTrackWithPermission.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Write access is still denied, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop are sent to the service as intents and do
     * nothing while no service reference exists. Previous and next go to the service only when it
     * is playing this playlist; otherwise they just move the local cursor. The shuffle indicator
     * toggles, and the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The intent takes its action from the service and names the service's runtime
                    // class explicitly, so it reaches that exact service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    // With no playlist, index 0 is sent; otherwise the playlist's current index is
                    // sent as returned.
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = getAnalyticsEvent();
                    String label = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio47164");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are routed through startService intents, not direct method calls,
                // so the service handles them like any other command.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When another playlist, or none, is in the service, only this list's cursor moves
                // and the adapter refreshes so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // No playback starts here; the new position is used by the next play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the mode from this playlist, then from the service, falling back to
                // SEQUENTIAL; any value other than SEQUENTIAL switches shuffle off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Change to the next repeat mode
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // A missing playlist or a null repeat mode counts as OFF, so the first tap always
                // selects ONE_TRACK.
                switch (repeatMode) {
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
    }

    /**
     * Dispatches a context-menu choice, where the item ID is the track index and the group ID is
     * the action. Every known group returns true even when nothing could be done, for example when
     * there is no playlist, so the superclass only sees unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        Intent playIntent;

        // An item ID of -1 carries no track index and is left to the superclass.
        if (index == -1) return super.onContextItemSelected(item);

        // The action travels in the group ID because the item ID is already used for the track
        // index.
        final int category = item.getGroupId();

        switch (category) {
            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog, which runs each time that dialog is shown.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item in a field lets onPrepareDialog pick it up and lets
                        // onSaveInstanceState keep it across recreation.
                        pendingItem = audioItem;
                        showDialog(INFO_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Play and stream share one path; playTrack decides nothing about streaming here.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM: {
                playTrack(index);
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio47164");
                return true;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing. A long-press on any other row does nothing.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Resets the stored playback position to 0. For the row that is playing, the player is
            // also reset; for any other row, only the cache record changes, which needs a bound
            // cache service. The list refreshes only when something changed.
            case CONTEXT_MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean adapterChanged = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The player is reset before the stored progress is zeroed, so the reset
                        // does not write back an old position afterwards.
                        audioService.resetPlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        adapterChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        adapterChanged = true;
                    }

                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Removes the item's cached file. A bound service is called directly; otherwise a
            // DELETE intent carrying the URI starts the cache service to do it.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // The direct call and the intent fallback both identify the file by the
                        // item's URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            // Try to delete the cached file even if the service isn't bound
                            playIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(playIntent);
                        }
                    }
                }
                return true;

            // Downloads a non-live, downloadable item and arranges for it to play when the
            // download finishes. A PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, either directly or through a DOWNLOAD intent with
            // AUTOPLAY set to true.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each download gets a fresh request code. PendingIntents with equal
                        // intents and the same request code are shared and keep their first extras
                        // when the flags are 0, so reusing one code would make every download play
                        // the same track index.
                        int cacheId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Once the download completes the audio service plays the downloaded track
                        Intent playItemIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this,
                                                           AudioService.class);
                        playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                        playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager prefix and playlist ID let whatever fires the play intent
                        // find this activity's playlist without this activity running.
                        playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio47164_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                        }

                        // A second PendingIntent, which starts the playlist manager's load of
                        // Radio47164_playlist.json, travels inside the play intent with its own
                        // fresh request code.
                        Intent loadIntent = Radio47164_PlaylistManager.createLoadIntent(this, "Radio47164_playlist.json");
                        playItemIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 with a unique request code create a new PendingIntent or return
                        // an existing one; the null check below still covers a failed creation.
                        PendingIntent playItemService = PendingIntent.getService(this, cacheId, playItemIntent, 0);

                        // Without a PendingIntent, nothing could start playback after the
                        // download, so the download is not started.
                        if (playItemService == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The boolean arguments are passed through to the cache service unchanged;
                        // the intent path below sets AUTOPLAY to true with the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playItemService);
                        }
                        else {
                            Intent startIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", playItemService);
                            startService(startIntent);
                        }

                        String event = getAnalyticsEvent();
                        String label = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio47164");
                    }
                }
                return true;

            // Queues the same kind of item as above, with no auto-play; the intent fallback sends
            // AUTOPLAY set to false and no play intent.
            case CONTEXT_MENU_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            // Try to queue the file even if the service isn't bound
                            playIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(playIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback, so this does
            // nothing while the service is unbound.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // With write access already granted, the request goes straight to the storage check;
            // otherwise the user is asked to grant it, and onActivityResult resumes the request.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings permission is required for all devices that are running Android 6.0 (API level 23) or higher
                    if (canWriteSettings()) {
                        saveTrackWithPermission(RINGTONE_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                return true;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    // Write-settings permission is required for all devices that are running Android 6.0 (API level 23) or higher
                    if (canWriteSettings()) {
                        saveTrackWithPermission(NOTIFICATION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                return true;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    // Write-settings permission is required for all devices that are running Android 6.0 (API level 23) or higher
                    if (canWriteSettings()) {
                        saveTrackWithPermission(ALARM_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                return true;

            // Shares a text line built by formatTrackLine through an ACTION_SEND chooser. A
            // missing playlist or item produces a toast instead, and a disabled share produces
            // nothing, but the choice is still consumed.
            case CONTEXT_MENU_SHARE:
                int errorMessage = -1;
                Intent shareIntent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String track = formatTrackLine(audioItem);

                            // formatTrackLine already wraps its result in the listening_to string,
                            // so this fallback only applies if that result comes back empty.
                            if (track.length() == 0) {
                                String appName = AppNameResolver.getAppName(this, listeningColor);
                                track = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        }
                        else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessage = R.string.error_no_playlist;
                    }
                }

                // The error toast and the share intent are never both set, because each branch
                // assigns only one of them.
                if (errorMessage != -1) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and the playlist, in order: controls stub, buttons, recycler, restored
     * state, the auto-play extra, then the playlist source. When the manager is not busy, an
     * expandable playlist is loaded from its file and a fixed one is built from the resource
     * arrays at once. When the manager is busy, its result arrives by broadcast after onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio47164_activity_title);

        // The controls layout is chosen at run time by pointing the stub at radio_controls before
        // inflating it.
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in radio_controls.
            playerControls.setInflatedId(View.NO_ID);

            // After inflation the stub is replaced, and later lookups find the controls by the IDs
            // inside radio_controls.
            View view = playerControls.inflate();

            if (view == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Set up the UI
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means not yet resolved. The resolved value is later passed to
        // AppNameResolver.getAppName for the fallback share text.
        if (listeningColor == -1) {
            listeningColor = AppNameResolver.resolveId(this);
        }

        boolean resuming = false;

        // Restores the dialog and refresh state that onSaveInstanceState wrote, using the same
        // keys.
        if (savedInstanceState != null) {
            // Determine which dialogs we were showing, if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resuming = showingTrackInfo;
            lastInvalidTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null) {
                resuming = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is written back at once; setTrackTitle looks up the view itself.
            if (statusText != null) setTrackTitle(statusText);

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh launch. After recreation the intent still carries the extra, and
        // reading it again would restart the track, for example on every rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Starts a load or builds the list only while the manager is neither loading nor
        // expanding, so two operations never run on the same file at once.
        if (!Radio47164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio47164_track_types, R.array.Radio47164_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 24 * 3600 * 1000 = 86,400,000 ms, which is one day; the product fits in an int
                // before it is widened to long.
                long maxAge = 24 * 3600 * 1000;

                // Reload the saved playlist regardless of its age when restoring track info
                if (showingTrackInfo || resuming) maxAge = 0;

                // The loaded list arrives as a PLAYLIST_LOADED broadcast. A PLAYLIST_NOT_LOADED
                // broadcast makes the receiver expand the list from resources instead.
                startPlaylistLoad(maxAge);
            }
            else {
                // Four parallel resource arrays supply each track's file, title, description and
                // type, matched by position.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio47164/radio_playlist_163255_130378_47164";

                Playlist.PlaylistBuilder expander = builder.fromResources(this, R.array.Radio47164_track_files, R.array.Radio47164_track_titles,
                                              R.array.Radio47164_track_descriptions, R.array.Radio47164_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The fully qualified class name serves as the playlist ID, the same value
                // expandPlaylist uses, so both paths build lists with one identity.
                expander.id = getClass().getName();
                playlist = expander.build();

                // Called directly because no manager broadcast will arrive for a list built here.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation these flags already came from the bundle and are not recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio47164_track_types, R.array.Radio47164_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // An expansion is still running from before, so the spinner is restored; it is
            // deferred if the menu is not built yet.
            if (Radio47164_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Code to handle ad loading
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is captured once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme rather than from a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each dialog once; the framework then reuses it until removeDialog drops it. Dialog 2
     * keeps its inflated view in trackInfoView so onPrepareDialog can refill it each time. The
     * progress dialog's cancel handler cancels the fetch and removes the dialog so the next fetch
     * gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent, because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

            case INFO_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cleans up only while a task exists; if a task has already reported
                // back, the progress dialog was removed by that path.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. The refresh
     * item is kept in refreshMenuItem so the progress methods can expand or collapse its action
     * view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with an explicit icon, rather than being left
        // to the menu resource's setting.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(MENU_SHARE);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(MENU_SHARE);
        }

        // When the refresh action is not needed, the field is nulled too, so that
        // showRefreshProgress defers rather than touching a removed item.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(MENU_REFRESH);

            // Progress requested before the menu existed is shown now.
            if (progressActionPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(MENU_REFRESH);
        }

        // Delegates to the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Repeats the ad load that onCreate performs, once the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //Code to handle ad loading
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the task, pending item and service references. The binding
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Share, refresh, go-to-current and stop always count as handled,
     * and each repeat item counts only when a playlist exists. The shuffle items change the mode
     * but leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // The share text prefers what the service is playing: "listening to" plus its
            // now-playing text, then the URI when the item is shareable. Otherwise it uses the
            // playlist's current item, and finally the app name.
            case MENU_SHARE:
                String track = "";

                // hasTrack is checked on any playlist in the service, so sharing reports the
                // service's track even when it belongs to another list.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Example: now-playing text "Song" with a shareable item gives the
                    // listening_to text for "Song", a space, and the item's URI.
                    if (audioItem != null && audioItem.isShareable()) {
                        if (track.length() > 0) track += " ";
                        track += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatTrackLine builds the line from the item's own title, album, artist and
                    // year.
                    AudioItem audioItem = playlist.getCurrentItem();
                    track = formatTrackLine(audioItem);
                }

                // An empty result happens when the service has no now-playing text and its item is
                // not shareable.
                if (track.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, listeningColor);
                    track = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);

                handled = true;
                break;

            // Saves the scroll position and current track before asking the manager to rebuild the
            // list, so that refreshPlaylistAdapter can restore the position afterwards.
            case MENU_REFRESH:
                savePlaylistState();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio47164");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            // Scrolls only when the service is playing this playlist; the service's own current
            // index puts that row at the top.
            case MENU_GOTO_CURRENT_TRACK:
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            // These cases set no toast message, so the change is silent.
            case MENU_SHUFFLE_MODE_ON:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case MENU_SHUFFLE_MODE_OFF:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case MENU_REPEAT_MODE_ALL:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case MENU_REPEAT_MODE_SINGLE:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case MENU_REPEAT_MODE_OFF:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case MENU_STOP:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        // A handled item returns true at once; anything else is offered to the superclass, and
        // false is returned if it declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * Persists the scroll position and the current track on every pause, so a later
     * refreshPlaylistAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again when the pause is part
        // of a configuration change.
        configRetained = false;
    }

    /**
     * Starts the fetch for the progress dialog and fills dialog 2. Live streams use
     * StreamInfoTask, except for the URI that last returned empty info, which is shown at once
     * with empty info. Other items read their tags from an asset file descriptor or from the
     * remote URI. When there is no pending item, the progress dialog is removed and an error event
     * is logged.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case INFO_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams have no file tags, so stream info is fetched instead.
                    if (item.type.isLiveStream()) {
                        // A URI that just came back empty is not fetched again; the else path
                        // below shows empty info immediately.
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                                @Override
                                public void onError(String html, int errorCode) {
                                    // onStreamInfo(StreamInfo.empty()) follows and records the
                                    // URL.
                                }

                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    // An empty result is compared by reference with
                                    // StreamInfo.empty(). Recording the URI here makes
                                    // showTrackInfo's analytics label and the next request treat
                                    // this stream as having no info.
                                    if (result == null || result == StreamInfo.empty()) {
                                        lastInvalidTrackInfoHtml = item.uri;
                                    }

                                    showTrackInfo(item, result);
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }

                        // Reached for a null URI or for the last URI that returned empty info.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // The listener below serves both the asset and the remote task, and it clears
                    // the task state before showing dialog 2.
                    pendingItem = item;
                    MetadataListener tagsListener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata tags) {
                            removeDialog(INFO_GETTING_TRACK_INFO);
                            infoTask = null;
                            pendingItem = null;

                            // Without tags, the item's own title is used and album, artist and
                            // year become empty, so setting those sections hides them.
                            trackInfoTitle = tags != null ? tags.title : item.title;
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through the APK's AssetManager; every other URI goes to
                    // RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        infoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed, and that is caught below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // On failure the dialog is still shown with the title and description
                            // only; the switch is posted so it runs after showDialog has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Show what is known about the track without its tags
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(INFO_GETTING_TRACK_INFO);
                                        setTrackInfoFields(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // The remote task reads the tags from the URI in the background and reports
                    // through the same listener.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no item to fetch, the progress dialog is removed after showDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(INFO_GETTING_TRACK_INFO);
                        }
                    });
                }

                // Logged only when the dialog was opened without a pending item.
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            // Fills dialog 2 only while showingTrackInfo is set. Artist, album, year, stream info
            // and description each show their heading, divider and text together, or hide all
            // three when the value is null or empty. The title falls back to the
            // track_has_no_title string.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View divider;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Hide the artist section if the artist is null or empty
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Hidden sections use GONE rather than INVISIBLE, so they take no space in the
                    // scrolling layout.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the album section if the album is null or empty
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the year section if the year is null or empty
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the shoutcast section if the shoutcast info is null or empty
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the description section if the description is null or empty
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position the user was previously looking at.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position is restored only inside the description branch,
                            // after layout, through the ScrollView's own queue. A dialog without a
                            // description therefore opens at the top.
                            if (scrollView != null) { scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone, notification or alarm request once storage permission is granted. An
     * empty grantResults array, which a cancelled request gives, or a denial sets nothing. The
     * pending request is cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared last, because the setRingtoneFromTrack calls above read pendingTrackIndex.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * stored status: EXPANDED triggers a new expansion, and SAVED reloads the file if it is under
     * a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only for the expandable case.
            AdManager.refresh();

            PlaylistStatus status = Radio47164_PlaylistManager.readStatus(this);

            // The return skips the SAVED check, so an expansion is never followed by a load in the
            // same call.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // The same one-day age limit that onCreate uses.
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this stop and destroy are part of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes out everything needed to reopen the track info dialog and the refresh state after
     * recreation. The scroll position is read from the open dialog's ScrollView, because the field
     * only changes here and on new info.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in progress; onCreate treats its
        // presence as a sign that it is resuming.
        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInvalidTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Save the user's scroll position to restore it later
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the strings that would be used to reshow the track info dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, with a START action and player type 3, and registers the three
     * local receivers when they are not already registered. It then syncs the controls with
     * whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that a start arriving while the connection is pending does
            // not bind a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver covers state, now-playing text, position, track change and error
        // broadcasts, all with the default category.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Listens for all five playlist-manager results: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This call does nothing until the service has connected; onServiceConnected calls it
        // again.
        syncPlayerUi();
    }

    /**
     * Undoes onStart: the playlist is saved, the background sync is cancelled, the service is
     * unbound, the receivers are unregistered, the cached views are dropped and the progress poll
     * and blinking are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding; an expansion
        // started by expandPlaylist asks the manager to save afterwards.
        if (playlistExpandable && !Radio47164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled with interruption allowed; its loop checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The unbind happens only after the connection arrived. Both flags are reset so that the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // So that they'll be looked up again on the next start:
        trackTitleView = null;
        // The lookup-once views are nulled so the next start finds them again in the current
        // layout.
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // This also makes the time view visible again if it was left hidden mid-blink.
        stopBlinking();

        // Collapses the spinner and forgets any deferred request to show it.
        hideRefreshProgress();
    }

    /**
     * Receives the toolbar swatch. A real colour also becomes the control bar background; the text
     * colour is applied either way, and -1 makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // -1 means no swatch colour was found, so the controls keep their background.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Gets notifications from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone service actions are recognised, and neither one changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Gets notifications from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's current
         * playlist, reset repeat to OFF, keep the previous shuffle mode, align it with the service
         * and rebind the list. LOADED also saves and resyncs the controls. NOT_LOADED falls back
         * to an expansion. EXPANDED and an expansion error collapse the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old one. A service with no playlist counts as the same, and no service
                // counts as different.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the shuffle mode carries over from the old
                // list to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio47164_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // The loaded list is written back at once, so the file reflects the reset
                    // repeat mode and the current shuffle mode.
                    savePlaylist();

                    // The service is handed the new object only if it was already on this list or
                    // had none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, which also shows
                // the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio47164_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no playlist, so the spinner never stays on after
                // an expansion finishes.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other value.
                String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error needs a UI change, because it is the only operation
                    // that shows the spinner.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Gets notifications from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Gets notifications from AudioService while this activity is in the foreground
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects service broadcasts in the controls, but only while the service holds this
         * playlist; every action is dropped otherwise. A state change also refreshes the list so
         * the row markers follow the state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Filters out broadcasts about other playlists' playback, which this screen does not
            // show.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw a NullPointerException, and an unknown
                // name throws an IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause is shown before
                        // the first audio arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks the title unless it already shows the no_track text, so
                        // that text stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    case Playing:
                        // syncPlayerUi restarts the once-a-second progress poll, which ends by
                        // itself whenever playback stops.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        startBlinking();
                        break;
                }

                // Runs after every state, so the rows can show the new playing or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");

                // Example: empty text gives the no_track string. Non-empty text while the service
                // is stopped and the title is not no_track gives "", which keeps the title blank
                // after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, one playlist item at a time, in the background. The activity field must be
     * assigned before execute. onPostExecute refreshes the list only when at least one record
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Both doInBackground and onPostExecute read every playlist, service and view field
         * through this reference.
         */
        Radio47164 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns a Boolean that is true when any cache record was changed.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded file counts as kept only on Wi-Fi; off Wi-Fi, every downloaded
                // record is cleared.
                boolean keepFiles = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the placeholder from AudioItem.empty()
                    // is compared instead, and usingThisTrack is only acted on together with
                    // isPlaying.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean usingThisTrack = audioItem.matches(currentItem);

                            // Only items the cache service already tracks are reconciled;
                            // untracked items can still get a status below if they are playing.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A downloaded record survives only when on Wi-Fi and the file
                                // exists; otherwise its flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is not set: a present
                                    // file on Wi-Fi sets the flag, and anything else resets the
                                    // state to NONE.
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read from the record fetched above, so the states written in
                                // this iteration may not be reflected here.
                                CacheItem.CacheState state = cacheItem.state;

                                // Add the track to the queue of pending downloads
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // A queued item is queued again only when downloads are
                                    // allowed and the item is neither a live stream nor
                                    // undownloadable.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A stale PLAYING or STREAMING mark on any track other than
                                    // the one actually playing is reset to STOPPED.
                                    if (!isPlaying || !usingThisTrack) {
                                        // The track is marked as playing but isn't the one being played
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isPlaying && usingThisTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                                : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A stopped service writes no status, so the record keeps
                                    // whatever it had.
                                    continue;
                                }

                                activity.cacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the download flags are reconciled; playback states
                    // are left as they are.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A kept file needs no change; an unkept one has its flag cleared,
                                // and both the cleared flag and the DOWNLOADED repair below count
                                // as a change.
                                if (cacheItem.downloaded) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // Records that are neither flagged nor in the DOWNLOADED state
                                    // are skipped without counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so it fits the Object result type; onPostExecute casts it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", artist "Band", year
     * "1999" gives "Song (LP, Band, 1999)"; without the album it gives "Song (Band, 1999)". A
     * shareable item has a space and its URI appended, an item with no title yields just the URI,
     * and the result is always wrapped in the listening_to string.
     */
    private String formatTrackLine(AudioItem audioItem) {
        String track = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // This local holds the item's year.
                String shoutcast = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // present, with ", " between the ones that exist.
                if (haveAlbum || haveArtist || haveShoutcast) {
                    String details = title + " (";

                    if (haveAlbum) {
                        details += album;

                        if (haveArtist) details += ", " + artist;
                        if (haveShoutcast) details += ", " + shoutcast;
                    }
                    else if (haveArtist) {
                        details += artist;
                        if (haveShoutcast) details += ", " + shoutcast;
                    }
                    else if (haveShoutcast) {
                        details += shoutcast;
                    }

                    title = details + ")";
                }

                if (audioItem.isShareable()) {
                    // The title is non-empty here, so a separating space is always added before
                    // the URI.
                    track = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    track = title;
                }
            }
            else {
                // An item with neither title nor URI leaves the text empty inside the listening_to
                // string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) track = audioItem.uri;
            }
        }

        // A null item also ends here, so the result is always the formatted listening_to string.
        track = getString(R.string.listening_to, track);
        return track;
    }

    /**
     * Records the request, then makes sure storage write permission is held before setting the
     * sound. Without the permission, it shows a rationale dialog or requests the permission
     * directly, and onRequestPermissionsResult finishes the job. With the permission already held,
     * it dispatches at once and clears the pending request.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The file is written to external storage, so write permission for it is checked at run
        // time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                          != PackageManager.PERMISSION_GRANTED) {
            // Checking if we asked for permission due to a previous denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as the request code, so the result reaches
                                // the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio47164.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request
                                // so that a later permission result cannot act on it.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The result is handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }

            return;
        }

        // Permission has already been granted and we can write the file now
        switch (requestCode) {
            // pendingTrackIndex was set from trackIndex at the top, so it names the chosen track;
            // an unknown code sets nothing.
            case RINGTONE_REQUEST:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on the immediate path; the permission paths clear it in their result
        // handlers.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks for confirmation, then opens the system screen where the user allows this app to modify
     * system settings. The request stays in the pending fields until onActivityResult with code 50
     * checks the outcome.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The result is handled in onActivityResult
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        // Request code 50 is the value onActivityResult tests for.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A negative choice or a dismissal clears the pending request, as in
                        // saveTrackWithPermission.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the manager to load Radio47164_playlist.json if it is no older than the given age. The
     * answer comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED makes the receiver
     * start an expansion.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent managerIntent = new Intent("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.LOAD", null, this,
                                          Radio47164_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio47164_playlist.json");
        // onCreate passes one day, or 0 when it is restoring track info; onRestart passes one day.
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(managerIntent);
    }

    /**
     * Called from the stream info callback. The task references are cleared at once, and the
     * dialog switch is posted to the handler so that the dialog calls run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // Forget the task that was just executed
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The progress dialog is removed before dialog 2 is shown, so they never stack.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INFO_GETTING_TRACK_INFO);

                    setTrackInfoFields(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // Evaluated after onStreamInfo has recorded an empty result, so an empty fetch
                    // is logged with the invalid label and a real one with the valid label.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the dialog fields for a live stream. The artist, album and year fields are always
     * cleared, so those sections are hidden, and the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, StreamInfo metadata) {
        String shoutcastDescription;

        if (metadata != null && metadata != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");

            // Example: station "Radio One" with song "Tune" becomes "Radio One", a blank line,
            // then "Tune"; an empty song title leaves just the station name.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + nl + nl + metadata.getSongTitle() : item.title;

            // The stream info section has five lines: online or offline, current and unique
            // listeners, peak, maximum, and bitrate, joined with the platform line separator.
            shoutcastDescription = getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }

        trackInfoShoutcast = shoutcastDescription;
        // Cleared explicitly, so that tags left over from an earlier non-stream item do not
        // appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, which may be the same
     * object, stores its name under PLAYLIST_MODE and shows the message if one is given. The menu
     * paths pass null and change the mode silently.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        // Both copies are updated so the mode holds whether or not the service is on this list.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) p.shuffleMode = mode;

        // Store the mode for future use
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                editor.commit();
            }
        }

        // A null or empty message means no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, stored under REPEAT_MODE. The service
     * is told through its own setRepeatMode, not by changing its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            // The service gets the mode even when it is playing another playlist.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

        // Store the mode for future use
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one listener, which tells them apart by the which argument. A separate
     * listener handles back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when showPlayer is true and the
     * service is on this playlist; otherwise play appears.
     */
    private void updatePlayPauseButtons(boolean showPlayer) {
        // Example: showPlayer true while the service plays another list gives false, so play stays
        // visible here.
        boolean trackPlaying = showPlayer && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // Show the pause button while the track is playing instead.
            playButton.setVisibility(trackPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            // Don't show the pause button if the track isn't playing.
            pauseButton.setVisibility(trackPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from the last URI which returned empty stream
     * info; a null URI is therefore never fetched.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null && !html.equals(lastInvalidTrackInfoHtml)) ? true : false;
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise it checks the path
     * that the service resolves for the name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Reuses one Toast and replaces its text; null or empty text shows nothing.
     */
    private void showToast(CharSequence text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text, because makeText needs a value and setText replaces
            // it straight away.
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
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return L_TAG.toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the list from the four resource arrays through the manager, which saves
     * the result to Radio47164_playlist.json and broadcasts PLAYLIST_EXPANDED. The spinner stays
     * on until that broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Radio47164_PlaylistManager.class);

        // The manager is given an empty playlist with the same name, ID and modes that onCreate
        // uses, and expands the tracks into it.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio47164/radio_playlist_163255_130378_47164";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService, so the manager has the playlist when it handles the intent.
        Radio47164_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio47164_track_files);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio47164_track_titles);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio47164_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio47164_track_types);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio47164_playlist.json");
        // Asks the manager to save once it finishes; onStop skips its own save while the manager
        // is busy.
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // Shown now if the menu exists, otherwise deferred until onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its player state and
     * current index, in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example when the list is empty.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so the restore in refreshPlaylistAdapter always gets a real
            // position.
            if (visiblePosition == -1) visiblePosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        // playerState is read without a null check, so a playlist must carry a
                        // state when this runs.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever its state: paused or
     * stopped also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check, so writing settings is reported as allowed.
     */
    private boolean canWriteSettings() {
        boolean modDefaultRingtone = true;

        // Write-settings permission is required for all devices that are running Android 6.0 (API level 23) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            modDefaultRingtone = Settings.System.canWrite(this);
        }

        return modDefaultRingtone;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode from this playlist when there is one, even if that mode is null.
     * With no playlist it asks the service, and with neither it falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // shuffleMode is null at this point, so this branch always runs.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Hands a new playlist to the service while keeping playback where it is. If the service's
     * list does not match the current field but isSameAs the new one, the playing track's index is
     * carried over and the service state is copied. A service list unrelated to both stops the
     * method before the handoff. A service without a playlist simply receives the new one.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // A static preparation step on Playlist runs before the comparisons below.
                Playlist.prepare();

                // This compares the service's list with the field, which callers have already set
                // to newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing an unrelated list, so it is left alone and is not
                    // given this one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when its item equals the item being played.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI, and -1 means not found.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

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

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The state is copied so the list's row markers match the real playback.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or after the index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        // If the telephony service is unavailable, the device is assumed to have a phone.
        return true;
    }

    /**
     * Expands the refresh item's action view to show progress. Without the menu item yet, it sets
     * progressActionPending so that onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else {
            // Show the progress once the menu item is ready
            progressActionPending = true;
        }
    }

    /**
     * Collapses the progress view if there is one and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a progress request from an earlier operation is not
        // shown later.
        progressActionPending = false;
    }

    /**
     * Starts the timer whose ticks toggle the time view; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing before the time view has been looked up; afterwards it stops the timer and
     * forces the view visible so it is not left hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00"; the seek bar is looked up first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Brings the title, time, buttons and progress poll in line with the service, but only when
     * the service holds this playlist. The title is rewritten only when trackTitleView is null, as
     * after onStop or playTrack.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // A live trackTitleView means the title was already set by a broadcast or an
                // earlier sync, so it is not overwritten here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The callback is removed before reposting, so repeated syncs keep a single
                // once-a-second loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Buttons follow the service's playing flag; a service without a track reports not
            // playing and shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write this playlist to Radio47164_playlist.json and reports the result
     * as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.SAVE", null, this,
                                                                                        Radio47164_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio47164_playlist.json");
        // The manager reads the list from this static slot, so it must be set before the intent is
        // sent.
        Radio47164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its data
     * afterwards. It then scrolls back to the saved position. If the service is present, any
     * auto-play request is run and consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once and gets this activity as its context and as both track
        // listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio47164));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // The position saved by savePlaylistState, or 0 if nothing was saved.
            int visiblePosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(visiblePosition);
        }

        if (playlist != null && audioService != null) {
            // The same rule as onServiceConnected: the requested index plays only when the service
            // is stopped, or paused on another list, and the index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (!pendingAutoPlay) {
                // Nothing was requested, so pendingAutoPlay is left unchanged.
                return;
            }
            else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Without a service, neither flag is cleared, and onServiceConnected handles them
            // later.
            pendingAutoPlay = false;
        }
    }

    /**
     * Selects the track in the list and, when both the adapter item and the service exist, hands
     * the playlist to the service and sends a play intent with the index. If the service is not
     * yet bound, the same intent is used to bind, and the controls are then synced on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set even without a service, so the list highlights the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already exist; the item is taken from the adapter, not from the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // Set the playlist on the service - this had to wait until the service was connected
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Set whether or not the service should start playing as soon as its playlist is set
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the view makes the next syncPlayerUi write the new track's title.
            trackTitleView = null;

            // A bind without a completed connection returns here, because syncPlayerUi needs the
            // service's playlist.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerUi();
        }
    }

    /**
     * Looks up the time view on first use and caches it; nothing is shown if the layout has no
     * such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so that saved state and the stop
     * checks still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Gives the display name for one of the three RingtoneManager types, for use in error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceIndex;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceIndex = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceIndex = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceIndex = R.string.alarm_sound;
                break;

            default:
                // Any other type is rejected, so callers must pass one of the three constants
                // above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String typeName = getString(resourceIndex);
        return typeName;
    }

    /**
     * Checks each precondition in turn and stops with a toast at the first that fails: external
     * storage mounted, a playlist, a valid index, not a live stream, and a phone radio for the
     * ringtone type. Then it starts SetRingtoneService with the item, the playlist folder and the
     * type, and the outcome comes back by broadcast.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // Make sure the SD card is mounted before attempting to save the file
        String state = Environment.getExternalStorageState();

        // The toast names the sound type, for example the ringtone string, through
        // getRingtoneTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(ringtoneType)),
                                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index, such as the -1 left after a cleared request, is reported as a missing
        // item.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be saved as a ringtone
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(ringtoneType)),
                                           Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
        // devices without one.
        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The folder lets the service find asset tracks in the same way that onPrepareDialog
        // builds folder/uri.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Sets the colours of the player controls. themeColor tints the play, pause and stop icons
     * with SRC_IN and colours the title and time text, and themeAltColor is derived as the theme's
     * accent.
     */
    private void applyToolbarTheme(int rgb) {
        // For -1 the colour comes from the toolbar theme's text colour; if that attribute does not
        // resolve, the previous themeColor is kept.
        if (rgb == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
            themeColor = rgb;

        // The accent defaults to the main colour and is replaced only when the toolbar theme
        // resolves.
        themeAltColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
        }

        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        if (playButtonView != null) playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(themeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(themeColor);

        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if (stopButtonView != null) stopButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
}
