/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static getters without binding to the service. A static
 * currentPlaylist carries data between requests: a successful load or expand stores it, and later
 * expand and save requests work on whatever it holds. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the loader and expander that the worker thread then checks.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5562_PlaylistManager extends IntentService {

    // Broadcasts
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.broadcast.ERROR";

    // Actions
    private final static String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.action.CANCEL";

    // Shared prefs
    private final static String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    // Params
    private final static String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Static
    private static Playlist currentPlaylist = null;

    // Local vars
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile, like the loader above, because onStartCommand and onDestroy flag these objects on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so once set, any later load or
     * expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the last status written by setStatus; broadcastError copies it into its response,
     * so each path sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio5562_PlaylistManager() {
        super("Radio5562_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * whether or not the service is running; the stored value stays as last written after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is only written by
     * setStatus as an enum name, which is what valueOf needs; any other string would make valueOf
     * throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences result = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (result != null && result.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(result.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app163255.Radio5562.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * only intents without this extra get the 86400000 ms (24 hour) default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio5562_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or IO error. Only STALE, FRESH, NOT_FOUND and
     * ERROR_LOADING are set here; on cancel the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before loading so the load's own duration does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return result;

                // Check age against any max age requirement
                long age = now - playlistLoader.timestamp;
                // A negative age means a file timestamp in the future, also treated as stale.
                // Example: max age 86400000 and a file written 90000000 ms ago gives age 90000000,
                // above the max, so STALE is set and null returned.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Create Java representation
                result = playlistLoader.getPlaylist(this);

                // Loading info definitely OK
                setStatus(PlaylistStatus.FRESH);

                // The audio service hears of the new playlist here, before onHandleIntent checks
                // for cancellation, so it is told of a load even when the broadcast then reports
                // it as cancelled.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Only the status is set on IO failures; onHandleIntent turns the null result into
                // a NOT_LOADED broadcast carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the error path, which sets
     * ERROR_SAVING and broadcasts an error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Save succeeded, sent broadcast for that also
                Intent saveOkResponse = new Intent();
                saveOkResponse.setAction(BROADCAST_PLAYLIST_SAVED);
                saveOkResponse.addCategory(Intent.CATEGORY_DEFAULT);
                saveOkResponse.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(saveOkResponse);

                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here, we have a save error, so update the status and send response
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is in preferences before this returns and
     * before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences result = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (result != null) {
            SharedPreferences.Editor editor = result.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so the receiver can tell a cancel from a failure by its name;
     * filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorResponse = new Intent();
        errorResponse.setAction(BROADCAST_ERROR);
        errorResponse.addCategory(Intent.CATEGORY_DEFAULT);
        errorResponse.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorResponse.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorResponse.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorResponse);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, since every response path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still pending or running is marked cancelled, except while the status is SAVING, so
     * a save in progress is not cut off; an active expander is cancelled as well.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading/expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the empty-filename failure below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default is 24 hours and applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Check if this load was cancelled before broadcasting a response
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Any of three signals counts as a cancel: the flag from onStartCommand, a
                        // cancelled loader or a cancelled expander; a playlist that did load is
                        // then dropped and not stored in currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Broadcast result of loading
                    Intent response;
                    // The playlist becomes current only on success, so a failed load leaves the
                    // previous currentPlaylist for later expand and save requests.
                    if (playlist != null) {
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    } else {
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells the receiver why nothing loaded, for example STALE or
                        // NOT_FOUND as set in loadPlaylist.
                        response.putExtra(EXTRA_STATUS, status.name());

                        response.putExtra(EXTRA_FILENAME, filename);
                    }

                    broadcastManager.sendBroadcast(response);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on whatever currentPlaylist holds now, normally set by an
                // earlier load; if it is null, the code falls through to ERROR_EXPANDING with a
                // null playlist id.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // All four array ids default to 0, which is not a valid resource id, so
                    // callers must pass each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean persistExpandedPlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            if (playlistToExpand != null) {
                                // Expand playlist
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    // The builder keeps the original id and title, copies
                                    // description, album, author and image URL, then adds tracks
                                    // from four parallel resource arrays.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.album = playlistToExpand.album;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Report the cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The cancel is reported with the id of the playlist that was to be
                        // expanded.
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Check if this expand was cancelled or has been cancelled since finishing the expand and before broadcasting a response
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Catches a cancel that arrived while the builder was running, after the
                        // earlier flag check had passed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Update status and send result of expansion
                    if (playlist != null) {
                        // On success the audio service is told, currentPlaylist is replaced and
                        // the broadcast carries only the id, so receivers read the playlist
                        // through getCurrentPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // Send success broadcast
                        Intent expandOkResponse;
                        if (playlist != null) {
                            expandOkResponse = new Intent();
                            expandOkResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandOkResponse.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            // Just send the ID of the expanded playlist here
                            expandOkResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expandOkResponse);
                        }

                        // Expanding succeeded, and if required is to be saved, so persist back to local storage
                        if (persistExpandedPlaylist) {
                            // Saving runs after the expand broadcast on the same worker thread,
                            // moving the status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                }

                // If we get here, can assume the expand has failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when no current playlist exists or the build produced no playlist.
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; when it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error with the filename.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel takes
     * effect while a load or expand is still running; the cancel intent is still passed to super
     * and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf asks the system to stop the service; onDestroy then cancels any loader or
            // expander still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
