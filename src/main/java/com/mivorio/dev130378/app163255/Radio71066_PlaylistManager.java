/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a LocalBroadcastManager broadcast. Every status
 * change goes through setStatus. It keeps the status in a field and also writes it to a private
 * SharedPreferences file named after ACTION_PREFIX, so the static getStatus helpers can read it
 * without a service instance. A successful LOAD or EXPAND stores its result in the static
 * currentPlaylist, and later EXPAND and SAVE intents read that field, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL is handled in onStartCommand on the main thread. It
 * sets the volatile flag and marks the loader and builder cancelled while the worker may still be
 * using them.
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

/**
 * As an IntentService it runs onHandleIntent for each queued intent on one background thread, so
 * LOAD, EXPAND and SAVE never overlap inside one instance.
 */
public class Radio71066_PlaylistManager extends IntentService {

    // --------------------------------------------------------------------------------------------
    // Private variables
    // --------------------------------------------------------------------------------------------
    private volatile boolean cancelled;
    /**
     * Holds the builder made by the latest EXPAND. It is volatile because onStartCommand and
     * onDestroy cancel it from the main thread while the worker may still be building with it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds a new loader for each load and each save. It is volatile for the same reason as
     * expander, since onStartCommand and onDestroy set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Holds the last value passed to setStatus. It starts at UNKNOWN, so broadcastError can always
     * call name() on it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate, and used for every broadcast this service sends.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance between intents. getCurrentPlaylist,
     * setCurrentPlaylist and successful LOAD and EXPAND intents all share this one reference.
     */
    private static Playlist currentPlaylist;

    // --------------------------------------------------------------------------------------------
    // Factory functions
    // --------------------------------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent with a null data URI, so it always starts this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio71066_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, which runs only when
        // maxAgeMilliseconds > 0. Without this extra, onHandleIntent would use the 24-hour
        // DEFAULT_MAX_AGE_MS.
        loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return loadIntent;
    }

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------
    public Radio71066_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio71066_PlaylistManager");
    }

    // --------------------------------------------------------------------------------------------
    // Playlist loading
    // --------------------------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null unless the playlist was created. A busy loader returns without changing
        // status, so the caller's LOADING remains; a failed one sets ERROR_LOADING.
        Playlist playlist = null;

        // Replaces any earlier loader, so onStartCommand and onDestroy cancel this load and not an
        // earlier save.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {

                // The time is taken before load() runs, so the file age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();

                // Load the playlist from persistent storage
                fileStore.load(this, filename);

                // Do not continue if the loader is busy or has failed
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled loader that has not failed leaves the status unset here.
                    // onHandleIntent then sees isCancelled() and reports CANCELLED_LOADING.
                    return null;
                }

                // Check if the file is fresh according to the specified max age
                long fileAge = now - fileStore.timestamp;
                // A negative age means the stored timestamp lies in the future, and that also
                // counts as stale. Example with the 24-hour default of 86,400,000 ms: a file saved
                // 90,000,000 ms ago has fileAge > maxAge, so the status becomes STALE and null is
                // returned. A file saved 3,600,000 ms ago passes.
                if (maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Create the playlist for the loaded playlist data
                playlist = fileStore.getPlaylist(this);
                // FRESH is set before AudioService is notified, so a status read during that call
                // already shows success.
                setStatus(PlaylistStatus.FRESH);

                // Notify the audio service of the loaded playlist
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is non-null only on the path that set FRESH. Every other path leaves null.
        return playlist;
    }


    // --------------------------------------------------------------------------------------------
    // Static methods
    // --------------------------------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Set the default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Use a SharedPreference to hold the status so that it can be accessed in a static way
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        // With the key absent, for example before any setStatus call, the result stays UNKNOWN.
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
            String statusText = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status once and compares it with exact values, so
     * it reflects only the most recent setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // --------------------------------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is ready
        // before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any loading or saving of a playlist that is in progress
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                // We can default to cancelling whenever the file store is loading or saving
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any expansion of a playlist
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Stops a build that is still running, so the EXPAND handler later sees
                // isCancelled() and reports CANCELLED_EXPANDING.
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    // --------------------------------------------------------------------------------------------
    // IntentService
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a stored playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always passes 0L, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                // An empty or null filename fails without touching storage. A null filename also
                // leaves the error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the stored playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Do not continue if the loader was cancelled or otherwise shown to be working on another playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (fileStore != null && fileStore.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        // Broadcast that the playlist has been loaded
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, so a failed LOAD
                            // keeps the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_FILENAME, filename);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                    } else {
                        // Send a broadcast to inform listeners that the specified filename was not loaded
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // in the middle of the expansion.
                Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist != null) {
                    String playlistId = workingPlaylist.id;
                    // A missing extra leaves 0, which is not a valid resource ID.
                    // getStringArray(0) would then throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING. An empty filename turns
                    // saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before the build starts skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else {
                        if (workingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the current playlist's id and folder, so
                                // the expanded playlist keeps the same id.
                                expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.folder);
                                if (expander != null) {

                                    // Retrieve the arrays from resources
                                    String[] sourceFiles = res.getStringArray(filesResId);
                                    String[] sourceTitles = res.getStringArray(titlesResId);
                                    String[] sourceDescriptions = res.getStringArray(descriptionsResId);
                                    String[] sourceTrackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the details of the current playlist into the builder
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.author = workingPlaylist.author;
                                    builder.imageUrl = workingPlaylist.imageUrl;
                                    builder.description = workingPlaylist.description;
                                    builder.category = workingPlaylist.category;
                                    playlist = builder
                                            .addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // Detect whether the expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Broadcast the expanded playlist, or an error if the expansion failed
                    if (playlist != null) {
                        // Sets EXPANDED, notifies AudioService and then broadcasts, so listeners
                        // hear about the playlist after the audio service has it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the newly expanded playlist, if required
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so the status left by this intent reflects the save.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a CANCEL
        // act at once while the worker is busy with another intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset in this instance. Any LOAD or EXPAND handled afterwards by
            // it reports cancellation.
            cancelled = true;

            // Cancel the loading of any playlist that is in progress
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expansion of any playlist that is in progress
            if (expander != null) {
                // Cancels the builder used by the running EXPAND. The handler checks isCancelled()
                // once build() returns.
                expander.cancel();
            }

            // Shutdown the service
            stopSelf();
        }
        // The CANCEL intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename, and reports ERROR_SAVING with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist, and it replaces fileStore, so onDestroy
            // checks this save rather than an earlier load.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {

                    // Save the playlist to persistent storage
                    fileStore.save(this, filename);
                    // SAVED is set only after save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the fact that the playlist has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    // --------------------------------------------------------------------------------------------
    // Private helper functions
    // --------------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it right after many calls.
        status = newStatus;

        // Use a SharedPreference to hold the status so that it can be accessed in a static way
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                // commit() writes on this worker thread and returns only after the write, so the
                // next persisted status replaces this one in order.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast an error
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        Radio71066_PlaylistManager.currentPlaylist = p;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Actions for Intents
    // -----------------------------------------------------------------------------------------------------------------
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio71066.PlaylistManager";
    /**
     * Every action string extends ACTION_PREFIX, and the same prefix also names the
     * SharedPreferences file used for the status.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    /**
     * The trailing dot lets callers build full names by appending a suffix such as
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Extras
    // -----------------------------------------------------------------------------------------------------------------
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager";
    /**
     * The extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX. Senders and receivers
     * must use these exact keys.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so the value must be stored as a long in milliseconds, as
     * createLoadIntent does with 0L.
     */
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // -----------------------------------------------------------------------------------------------------------------
    // Preference Constants
    // -----------------------------------------------------------------------------------------------------------------
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    // -----------------------------------------------------------------------------------------------------------------
    // Default
    // -----------------------------------------------------------------------------------------------------------------
    private static final long DEFAULT_MAX_AGE_MS = 24L * 60 * 60 * 1000;
}
