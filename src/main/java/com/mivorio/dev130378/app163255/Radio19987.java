/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through the
 * bound AudioService. The screen's play, pause, stop and title views mirror the service's state.
 * The playlist is either built straight from resource arrays or, when expandable, loaded, expanded
 * and saved by Radio19987_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them, so live updates only arrive between those two calls. Row context
 * menus lead to share, set-as-sound (behind write-settings and storage permission prompts), cache
 * and track-info actions. The track-info path shows a progress dialog, runs a stream, asset or
 * remote info task, and ends in a dialog filled from fields that survive recreation.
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
import android.support.v4.app.ActivityCompat;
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
 * The adapter is created with this activity passed for its listener arguments (see updateList), so
 * row taps arrive in onTrackClick and row long-presses in onCreateTrackContextMenu, while the
 * control buttons use onClick.
 */
public class Radio19987 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * These ids are passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog. The
     * static listener classes near the end use the literals 2 and 3, so those numbers must stay
     * equal to these constants.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. It is only read by isParentReachable, which passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppNameResolver only while it is still -1.
     */
    int themeIndex = -1;
    private int controlsColor;
    /**
     * Both colours start as white with alpha 0xDF. applyThemeColors then replaces them with the
     * theme's text colour or a palette colour, and tints the controls with textColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved under "StatusText", restored in onCreate, and compared with the no_track string by
     * the receivers before the title is blanked.
     */
    private String statusText;

    /**
     * These two fields remember which set-as-sound request is waiting on a permission prompt: the
     * request code 1, 2 or 3 and the row index. The value -1 means none. Both are reset on a
     * denial, a cancel, and after every permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled from the binder's serviceRef when playerConnection connects and cleared in onDestroy.
     * Every use checks for null, because the connection may not have arrived yet.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private boolean alarmEnabled = false;
    private boolean cacheBound;
    /**
     * True when the playlist must go through the playlist manager rather than being built from
     * resources. It gates saving in onStop and reloading in onRestart, and it is kept in saved
     * state.
     */
    private boolean playlistExpandable;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop. The task checks isCancelled between rows and skips its list
     * refresh once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;

    private TrackInfoTask activeInfoTask;

    /**
     * Together with serviceStarting this prevents a second bindService call. serviceStarting is
     * set just before binding, and both flags are reset in onStop only when a binding existed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;


    /**
     * The item whose info is being fetched and the task fetching it. The dialog's cancel listener,
     * onDestroy and the result callbacks clear them. pendingItem is also saved in instance state.
     */
    AudioItem pendingItem;
    TrackInfoTask2 pendingInfoTask;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart. The intents and service fields in this class use
     * the literal player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The view inflated for TRACK_INFO_DIALOG. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These flags decide both which context-menu items onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. As set here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    /**
     * The track-info fields are written by showTrackInfo, TrackMetadataListener or
     * AssetFailureRunnable and read by onPrepareDialog. All of them go into saved state.
     * showingTrackInfo turns false when the dialog's OK button is pressed or the dialog is
     * cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. refreshItem is
     * null until the menu exists or once the item has been removed. refreshSpinning records a spin
     * that was requested while refreshItem was null, so it can be started later.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean refreshSpinning;

    /**
     * Set true when the framework asks for a non-configuration instance, and set back to false in
     * onPause.
     */
    private boolean retainedForConfig;

    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start only. It is consumed
     * once, by whichever of onServiceConnected or updateList first sees both a playlist and a
     * service; both places reset it to -1 and clear autoPlayPending.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed. Dialog work from the info callbacks is posted
     * through it instead of being run inline.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Each tick shows or hides the elapsed-time view and flips blinkOn, so the time blinks while
     * playback is paused. The Paused state and a paused service on connect start it. The other
     * states and onStop stop it and force the view visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Set by StreamInfoListener.onError for error codes -3 and -1, and saved and restored with
     * instance state. isNotLastBad compares an item's URI with this value to decide whether stream
     * info is fetched again.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service instance comes from its
            // serviceRef. This code relies on that cast when the service connects.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isRadio();

            // The UI is refreshed before the playlist is reconciled. updatePlaybackUi does nothing
            // unless the service already holds a playlist that isSameAs this screen's.
            updatePlaybackUi();

            // The service was paused on this screen's playlist before the screen connected, so the
            // elapsed time starts blinking at once.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Restore the playlist if necessary
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                // When the service already has a non-empty playlist, the screen adopts the
                // service's copy only if it isSameAs its own, so the current index and state come
                // from the service. A different non-empty playlist is left in the service
                // untouched. A null or empty service playlist is replaced by this screen's.
                if (playing != null && playing.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSameAs(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        // isCacheSupported returns false, so auto-play is switched off in the
                        // service here.
                        audioService.setAutoPlay(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSupported());
                }
                isCacheSupported();

                // A track requested through the launch intent plays only if the service is
                // stopped, or paused on some other playlist. A track that is already playing or
                // paused on this playlist is not interrupted. The early return stops the generic
                // autoPlayPending path from also starting track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same ServiceBinder cast is used for the cache service. The two file calls run in
            // this order, first selecting the cache data file and then merging this screen's own
            // file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio19987_cache.dat");
            isCacheSupported();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeInfoTask = null;
            isCacheSupported();
        }
    };

    /**
     * Brings the cache service's per-URI records into line with the files on disk and with what
     * the audio service is doing. It returns whether any record changed, so the list is only
     * redrawn when needed. The activity field must be set before execute, because every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio19987 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachedFile;
                // cachedFile below is computed as connected && hasCachedFile. So while
                // NetworkState.isWifi() is false, every row marked downloaded is cleared, and
                // every row in the DOWNLOADED state is reset to NONE.
                boolean connected = NetworkState.isWifi();
                boolean cellular = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's playlist, items are matched against
                    // AudioItem.empty(), so no row counts as playing.
                    AudioItem playing = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = item.matches(playing);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // There are two repairs here. A row flagged downloaded whose file is
                            // gone loses the flag. A row in the DOWNLOADED state without the flag
                            // gains the flag when the file exists, or drops to NONE when it does
                            // not.
                            if (cacheItem.downloaded) {
                                cachedFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (!cachedFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                    if (cachedFile)
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED row is queued again when downloads are allowed, but only
                            // for downloadable items that are not live streams. A row left in
                            // PLAYING or STREAMING that the service is no longer playing is set to
                            // STOPPED.
                            if (cellular && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrent || !isPlaying) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused. A stopped service leaves the row's status
                        // unchanged.
                        if (isCurrent && isPlaying) {
                            // Show the playing/streaming icon, if playing
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence repairs run; the
                    // playback statuses are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                cachedFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (!cachedFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                    if (cachedFile)
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The changed flag is boxed because the raw AsyncTask hands results around as Object.
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The adapter is redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //============================================================================================
    //------------------------------------------ Overrides ---------------------------------------
    //--------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id. Only the play, pause, stop, previous, next, shuffle
        // and repeat ids do anything.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's playlist and player type 3 before the PLAY
                // action is sent, so playback starts on this list at its current index. Without a
                // playlist the index is 0. An unbound service makes the tap do nothing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio19987");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, it does the stepping. Otherwise only the local
            // playlist's cursor moves and the rows are redrawn, without starting playback. With no
            // playlist at all, a toast is shown.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including one taken from the service when there is
            // no playlist, switches to SEQUENTIAL. The toast text tells the user the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step round the cycle OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF. Without a playlist the mode counts as OFF, so the first tap chooses
            // ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu uses the row position as the item id and the action as the
        // group id. Here the id is read back as a track index, and an id of -1 goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            // Groups 1 to 3 set the track as a ringtone, notification sound or alarm sound. A
            // disabled feature just breaks and still reports the item as handled. Without
            // write-settings access the user is sent to the system screen first, and
            // onActivityResult resumes the request.
            if (!ringtoneEnabled) break;
            if (canWriteSettings()) {
                setAsSoundWithPermission(1, index);
            } else {
                showWriteSettingsPrompt(1, index);
            }
            break;

        case 2:
            if (!notificationEnabled) break;
            if (canWriteSettings()) {
                setAsSoundWithPermission(2, index);
            } else {
                showWriteSettingsPrompt(2, index);
            }
            break;

        case 3:
            if (!alarmEnabled) break;
            if (canWriteSettings()) {
                setAsSoundWithPermission(3, index);
            } else {
                showWriteSettingsPrompt(3, index);
            }
            break;

        case 4: // Share
            if (!shareEnabled) break;
            Intent intent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    String text = buildListeningText(audioItem);
                    // The check falls back to the app name when the listening text comes out
                    // empty.
                    if (text.length() == 0) {
                        String radioName = AppNameResolver.getAppName(this, themeIndex);
                        text = getString(R.string.listening_to, radioName);
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;

        case 11:
            if (playlist != null) {
                AudioItem cachedItem = playlist.getItem(index);
                // Group 11 downloads the track and plays it when done. It applies only to
                // downloadable tracks that are not live streams.
                if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                    // The play intent carries the track index, player type, playlist id, manager
                    // action prefix, title, and a PendingIntent that reloads the saved playlist
                    // file. Each PendingIntent gets its own IdGenerator request code, so a later
                    // request does not reuse an earlier one's extras.
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = cachedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio19987_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio19987_PlaylistManager.createLoadIntent(this, "Radio19987_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (autoplayIntent != null) {
                        // When the cache service is bound, the download is started directly.
                        // Otherwise the same request goes as a DOWNLOAD intent with the autoplay
                        // flag and the wrapped play intent as extras.
                        if (cacheService != null) {
                            cacheService.download(cachedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", cachedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio19987");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(index);
                // Group 12 queues a download without auto-play, under the same downloadable and
                // not-live conditions as group 11.
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(downloadItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            // Group 13 removes the cached file only through a bound cache service. Unlike group
            // 19, it has no intent fallback.
            if (playlist != null && cacheService != null) {
                AudioItem removeItem = playlist.getItem(index);
                if (removeItem != null) {
                    cacheService.deleteCachedFile(removeItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both just play the chosen row.
        case 14:
        case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio19987");
            break;
        case 16:
            // Groups 16 and 17 act only when the chosen row is the service's current track on this
            // same playlist. Auto-play is switched off before the pause or stop is sent.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
        case 18:
            boolean cleared = false;
            if (audioService != null && playlist != null) {
                // Group 18 resets the saved position. For the service's current track the player
                // is also reset; for any other row only the cache service's progress is set to 0.
                // The rows are redrawn only if one of these actually ran.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayer();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    cleared = true;
                }
                if (!cleared) {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        cleared = true;
                    }
                }
            }
            if (cleared) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            break;
        case 19:
            // Group 19 deletes the cached file through the bound cache service, or else through a
            // DELETE intent to AudioCacheService.
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        case 6:  // Track info
            // Group 6 only records the item and opens the progress dialog. onPrepareDialog starts
            // the fetch that ends in the track-info dialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(GETTING_INFO_DIALOG);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, including those whose feature flag made them do
        // nothing.
        return true;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio19987");
    }

    /**
     * Fills the context menu for the selected list item
     *
     * @param menu ContextMenu object sent by the system
     * @param position list position of the selected item
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Each item's id is the row position, and its group id is the
        // action number that onContextItemSelected switches on. The ringtone item also requires
        // isCellularPhone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio19987_activity_title);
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
     * Returns the names of the activities that can be this one's parent
     *
     * @return String array
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The class names of permitted parent activities come from a resource array.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // showWriteSettingsPrompt. If access is now granted, the saved request moves on to the
        // storage-permission step. If not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio19987_activity_title);

        // The controls layout is inflated into the stub. Passing View.NO_ID as the inflated id
        // lets the inflated root keep the id from its own layout. The stub is hidden when
        // inflation gives nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up only if not already cached, and gets this activity as
        // its click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppNameResolver.resolveId(this);
        }

        boolean gotTrackInfo = false;
        // Restores what onSaveInstanceState wrote, using the same keys. gotTrackInfo records that
        // an info fetch was under way, which later affects the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            gotTrackInfo = pendingItem != null;
            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file with a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms. That becomes 0 while
        // track info is being shown or fetched. Otherwise the playlist is built straight from the
        // resource arrays, and its id is the class name, the same id expandPlaylist gives its
        // fallback.
        if (!Radio19987_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19987_track_types, R.array.Radio19987_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = !showingTrackInfo && !gotTrackInfo ?
                        24 * 60 * 60 * 1000 /* 1 day */ : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio19987/radio_playlist_163255_130378_19987";
                Playlist.PlaylistBuilder result = builder.fromResources(this, R.array.Radio19987_track_files,
                        R.array.Radio19987_track_titles, R.array.Radio19987_track_descriptions,
                        R.array.Radio19987_track_types);
                result.source = Playlist.PlaylistSource.AUTOMATIC;
                result.shuffleMode = getPlaylistMode();
                result.repeatMode = Playlist.RepeatMode.OFF;
                result.id = getClass().getName();
                playlist = result.build();
                updateList();
            }
        } else {
            // A load is already running, so none is started. Expandability is only recomputed on a
            // fresh start, since a restored state already holds it. The refresh spinner resumes if
            // the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19987_track_types, R.array.Radio19987_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio19987_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to read the text colour from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task with interruption
                // allowed. It also removes the dialog, so the next request builds a fresh one.
                // When no task exists, the cancel leaves these fields unchanged.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown it is pinned to the toolbar with its own icon; otherwise the item
        // is removed. The refresh item is kept only when refreshNeeded is set. A spin requested
        // before the menu existed is started now that refreshItem is known.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not act on this destroyed
        // activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the service's current index only when the service is on this
                // playlist and has a track.
                if (isCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so updateList can scroll back to it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio19987");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text is built in priority order. The first choice is the service's
                // now-playing text, unless it equals no_track, plus the item URI when the item is
                // shareable. Next comes the playlist's current item. Last comes the app name. For
                // example, the title "Song" with a shareable URI gives listening_to("Song")
                // followed by a space and the URI.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String radioName = AppNameResolver.getAppName(this, themeIndex);
                    shareText = getString(R.string.listening_to, radioName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Both shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen is paused.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                // Each optional field shows its heading, divider and text together when it is
                // non-empty, and hides all three otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                String value = trackTitleInfo != null && trackTitleInfo.length() > 0 ?
                        trackTitleInfo : getString(R.string.track_has_no_title);
                if (textView != null) {
                    textView.setText(value);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Otherwise scrollTo could be clamped to the old content height.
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
            break;
            case GETTING_INFO_DIALOG: {
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are queried with StreamInfoTask, unless their URI equals
                    // lastBadHtml. In that case the dialog opens at once with empty stream info.
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        if (isNotLastBad(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoListener listener = new StreamInfoListener(this, audioItem);
                            pendingInfoTask = new StreamInfoTask(listener);
                            StreamInfoTask task = (StreamInfoTask) pendingInfoTask;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackMetadataListener listener = new TrackMetadataListener(this, audioItem);
                        // An asset is opened under the playlist folder when there is one. For
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3". Any other
                        // non-live item is fetched by RemoteInfoTask from its URI.
                        if (audioItem.isAsset()) {
                            pendingInfoTask = new AssetInfoTask(listener);
                            AssetInfoTask task = (AssetInfoTask) pendingInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String fileName = uri;
                                if (folderName != null && !"".equals(folderName)) {
                                    folderName += "/" + uri;
                                    fileName = folderName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AssetFailureRunnable(this, audioItem));
                                }
                            }
                        } else {
                            pendingInfoTask = new RemoteInfoTask(listener);
                            RemoteInfoTask task = (RemoteInfoTask) pendingInfoTask;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, a posted MissingItemRunnable closes the progress
                    // dialog and shows a toast.
                    if (uiHandler != null) {
                        uiHandler.post(new MissingItemRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage-permission request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4,
        // the same mapping setAsSoundWithPermission uses. The pending request is cleared after
        // every result, including a denial or an unrelated code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, the manager's stored status decides the next step.
        // EXPANDED expands again, and SAVED reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerStatus = Radio19987_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones onCreate reads. The scroll position is only
        // captured while the info dialog is showing.
        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent at player type 3, at most once until onStop clears the flags.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for changes to the audio state
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        // Always listen for selected ringtone changes
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Brings the controls up to date at once, without waiting for the next broadcast.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Radio19987_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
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
        // The cached title and seek-bar views are dropped, so later code looks them up again. The
        // progress updater and blink are stopped with the time left visible, and the refresh
        // spinner is stopped.
        titleView = null;
        progressBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background colour of -1 means none was chosen, so only the text colours are applied.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //============================================================================================
    //------------------------------------------ Utilities ---------------------------------------
    //--------------------------------------------------------------------------------------------

    private static boolean isPodcastMode() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheSupported() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Returns false for a missing cache service or an empty name; otherwise it checks that a file
     * exists at the cache service's path for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private void applyThemeColors(int palettecolor) {
        // -1 means the text colour comes from the toolbar theme, when it resolves to a non-zero
        // id. Any other value is used directly. The accent starts as the text colour and is
        // replaced by the theme's accent when the theme resolves.
        if (palettecolor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            textColor = palettecolor;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }

        // Apply the text color to the play/pause icons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the fields that are present. The URI is appended
     * after a space when the item is shareable, and the URI alone is used when there is no title.
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The
     * result is passed through the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Builds "Title (Artist, Album, Year)" from whichever details are present
                trackName = audioItem.title;
                boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += audioItem.artist;
                        if (haveAlbum) {
                            trackName += ", " + audioItem.album;
                            if (haveYear) {
                                trackName += ", " + audioItem.year;
                            }
                        } else if (haveYear) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (haveAlbum) {
                        trackName += audioItem.album;
                        if (haveYear) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (haveYear) {
                        trackName += audioItem.year;
                    }
                    trackName += ")";
                }

                if (audioItem.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Sets the track as a sound once writing to external storage is allowed,
     * asking for the permission first when needed.
     *
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param trackIndex   index of the track
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // The request is recorded first, because onRequestPermissionsResult and the rationale
        // dialog read it back later. Without storage permission, the rationale dialog asks first
        // when the framework says to, and otherwise the permission is requested directly. With
        // permission already granted, the sound is set at once and the request is cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio19987.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound by starting SetRingtoneService
     *
     * @param index index of the track
     * @param ringtoneType 1 = ringtone, 2 = notification sound, 4 = alarm sound
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // The checks run in order, each with its own toast: external storage mounted, a playlist
        // present, a valid row, not a live stream, and a ringtone only on a phone. Only then is
        // SetRingtoneService started with the item, folder and type.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;

        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isCellularPhone() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio19987.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void expandPlaylist() {
        // A playlist with this screen's name, modes and id is built without resource arrays and
        // stored as the manager's loaded playlist. The resource ids and file name follow as
        // extras, with saving after expansion requested. The result comes back as
        // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio19987_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio19987/radio_playlist_163255_130378_19987";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist fallback = builder.build();
        Radio19987_PlaylistManager.setLoadedPlaylist(fallback);

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19987_track_files);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19987_track_titles);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19987_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19987_track_types);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19987_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode ret = null;
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the types 1, 2 and 4 have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.action.SAVE", null, this,
                Radio19987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19987_playlist.json");
        // The playlist is stored on the manager before the SAVE intent is sent, together with the
        // target file name.
        Radio19987_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as "listIndex". A result of -1, meaning no row
            // is fully visible, is stored as 0. updateList reads this value back to restore the
            // scroll.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * The new mode goes to the service, the playlist and the audio preferences. The menu passes
     * null popup text, so only the control button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String popupText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }
    }

    /**
     * Both the screen's playlist and the service's playlist get the mode, which matters when they
     * are different objects. The choice is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popupText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The playlist's cursor moves even when nothing can be played. Playback starts only if the
     * adapter returns an item and the service exists. titleView is cleared so updatePlaybackUi
     * writes the new now-playing text. Without a binding, the same play intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows a toast (text alert)
     *
     * @param text text to display as a toast
     */
    private void showToast(String text) {
        // One Toast is reused, so quick changes replace its text instead of queueing several
        // toasts.
        if (text == null || text.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The pending state is cleared at once, and the dialog work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    // StreamInfo.empty() is compared by identity. A filled result puts the song
                    // title two line separators below the item title, and lists status, current
                    // and unique listeners, peak and max listeners, and bitrate on separate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitleInfo = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitleInfo = item.title;
                        }

                        String s = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += newLine + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        s += newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        s += newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        s += newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        trackShoutcast = s;
                    } else {
                        trackTitleInfo = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNotLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI, so such an item is treated the same as a URI that matches lastBadHtml.
     */
    private boolean isNotLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(prompt);
        b.setPositiveButton(android.R.string.ok, listener);
        b.setNegativeButton(android.R.string.cancel, listener);
        b.setOnCancelListener(cancelListener);
        AlertDialog dlg = b.create();
        dlg.show();
    }

    /**
     * OK opens the system write-settings screen for this app's package with request code 50. A
     * negative answer or a cancel drops the saved request.
     */
    private void showWriteSettingsPrompt(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                        // The result is handled in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without a menu item the spin is only recorded, so onCreateOptionsMenu starts it once the
     * item exists.
     */
    private void startRefreshAnimation() {
        refreshSpinning = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The adapter is created with this screen's row layout on first use, and later only receives
     * the new playlist. The list then scrolls to the saved "listIndex".
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio19987));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }
        // Auto-play runs here only when both the playlist and the service are present. It follows
        // the same stopped, or paused-elsewhere, rule as onServiceConnected, and both places reset
        // the same flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playing = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(playing);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                Playlist playing = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(playing);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     *
     * @param maxAge maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.action.LOAD", null, this,
                Radio19987_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19987_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that the service
     * is playing selected when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // The playlist must stay on the service's current track. If the old playlist does not
            // match the screen's and is not the same list as the new one, nothing changes.
            // Otherwise the old index is kept when it still points at the service's current item,
            // and if not the item is looked up in the new list, first as an item and then by URI.
            // For example, if the service plays X, found at row 4 of the new list, row 4 becomes
            // current.
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Try by item first, then by URL
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean play = false;
        // Pause is shown only while the service plays this screen's playlist; otherwise play is
        // shown.
        if (isPlaying && isCurrentPlaylist())
            play = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist. The title is only written when
        // titleView has not been looked up yet. A position of -1 shows "0:00". Any earlier
        // progress post is removed before a new one is scheduled a second later, so only one
        // update chain runs.
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00" );
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private boolean isCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(audioPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While the service plays, this runnable posts itself again every 1000 ms on whichever view it
     * updated. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (progressBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                isRadio();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //============================================================================================
    //------------------------------------------ Receivers ---------------------------------------
    //--------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's.
            if (!isCurrentPlaylist())
                return;

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, because valueOf rejects anything
                // else. After each state change the rows are redrawn so their icons follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing sets the title, shows pause, stops the blink and resets the
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress, shows play, and stops the blink. It also blanks
                    // the title unless the title already reads no_track.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress updater through updatePlaybackUi and stops the
                    // blink.
                    case Playing:
                        isPodcastMode();
                        isRadio();
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                      adapter.notifyDataSetChanged();
                return;
            }

            // The seek position defaults to 0 when the extra is missing.
            if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    isRadio();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the title is not already no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }

            if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title, and a missing message leaves the title as it
            // was.
            if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided before the playlist is
                // replaced. That holds when the service has no playlist or has the same one. The
                // shuffle mode is read from the old playlist, so it carries over to the new one.
                boolean isCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio19987_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist is adopted, synced with the service and shown. It is
                    // then saved back, and the controls and pause blink are refreshed.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastMode();
                    isRadio();
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                    isCacheSupported();
                }
            }
            else if ("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for a loaded playlist, without saving, because the expand
                // request already asked the manager to save. The spinner stops whether or not a
                // playlist came back.
                boolean isCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio19987_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name. Of the errors, only a failed expansion
                // needs UI work, namely stopping the spinner.
                String error = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles result and error callbacks of the StreamInfoTask.
     */
    static final class StreamInfoListener implements StreamInfoTask.ExpandListener {
        final Radio19987 radio;
        final AudioItem item;

        StreamInfoListener(final Radio19987 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(final StreamInfo result) {
            // showTrackInfo posts its UI work, so this result can be delivered from any thread.
            this.radio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String html, final int libraryErrorCode) {
            // remember the content only for error codes -3 and -1
            if (libraryErrorCode == -3
                    || libraryErrorCode == -1) {
                this.radio.lastBadHtml = html;
            }
        }
    }

    static final class TrackMetadataListener implements MetadataListener {
        final Radio19987 radio;
        final AudioItem item;

        TrackMetadataListener(final Radio19987 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata tm) {
            // The literals 3 and 2 must equal GETTING_INFO_DIALOG and TRACK_INFO_DIALOG. A null
            // metadata result leaves artist, album and year blank.
            this.radio.removeDialog(3); // progress dialog
            this.radio.pendingInfoTask = null;
            this.radio.pendingItem = null;
            this.radio.trackTitleInfo = this.item.title;
            if (tm != null) {
                this.radio.trackArtist = tm.artist;
                this.radio.trackAlbum = tm.album;
                this.radio.trackYear = tm.year;
            } else {
                this.radio.trackArtist = "";
                this.radio.trackAlbum = "";
                this.radio.trackYear = "";
            }
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2); // show TrackInfo dialog
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    static final class AssetFailureRunnable implements Runnable {
        final Radio19987 radio;
        final AudioItem item;

        AssetFailureRunnable(final Radio19987 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // The dialog shows only the item's own title and description, because the asset could
            // not be opened.
            this.radio.removeDialog(3); // progress dialog
            this.radio.pendingInfoTask = null;
            this.radio.pendingItem = null;
            this.radio.trackTitleInfo = this.item.title;
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2); // show TrackInfo dialog
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    static final class MissingItemRunnable implements Runnable {
        final Radio19987 radio;

        MissingItemRunnable(final Radio19987 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // The progress dialog is closed before the toast, so the screen is not left with a
            // spinner that never ends.
            this.radio.removeDialog(3); // progress dialog
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
