package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is also written to private preferences under MANAGER_TAG, so the static helpers can read it from
 * any component without binding to the service.
 */
public class Radio5556_PlaylistManager extends IntentService {
    private static final String MANAGER_TAG = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.Radio5556.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the actions, the extra keys have no station segment, so both playlist manager classes
     * in this package share them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;   // One day

    /**
     * Static, so it is shared by every instance of this class and outlives a destroyed service
     * while the process lives.
     */
    private static Playlist currentPlaylist;                           // The one and only current playlist
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   // Current status

    private volatile Playlist.PlaylistLoader fileHandler;                         // File loader / writer
    private volatile PlaylistBuilder expander;                         // Populator

    /**
     * Only onStartCommand sets this, and nothing in this class clears it, so it holds for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;                           // Work cancellation flag


    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio5556_PlaylistManager() {
        super("Radio5556_PlaylistManager");
    }

    /**
     * Returns the loaded / current playlist
     * @return The playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the current playlist manager activity status
     * @param context Context used to read the stored status
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than a live field, so it answers even when no service
        // instance exists.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_TAG, Context.MODE_PRIVATE);

        // Try to retrieve the value, if it exists.
        if ((prefs != null) && prefs.contains("STATUS")) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks if playlist is being expanded
     * @param context Context used to read the stored status
     * @return true if data is being expanded else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if playlist handler is loading or expanding data
     * @param context Context used to read the stored status
     * @return True if the IntentService thread is loading / expanding data
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if playlist handler is saving or expanding data
     * @param context Context used to read the stored status
     * @return True if the IntentService thread is saving / expanding data
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If activity is being destroyed during save then try to avoid
        // partial, malformed, playlist file.
        if ( (status != PlaylistStatus.SAVING) && (fileHandler != null) ) {
            // A save is left to finish so the file is not cut short; only loading or pending file
            // work is cancelled.
            if ( fileHandler.isRunning() || fileHandler.isPending() ) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }
        }

        // If still loading data then shut it down.
        if ( (expander != null) && ( expander.isRunning() || expander.isPending() ) ) {
            // Cancelling the expander lets a build still running on the worker thread stop early.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in order, on the worker thread; cancel requests are acted
     * on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Parse the intent to find out what the manager should do.
        if (intent != null) {
            final String action = intent.getAction();

            // Load existing, if present, station playlist data from file
            if (ACTION_LOAD.equals(action)) {
                String filename;                                   // Playlist file name
                long ageInms;                                      // Max age of playlist file in milliseconds

                // LOADING is persisted first so pollers see the job as started even if it fails at
                // once.
                setStatus(PlaylistStatus.LOADING);

                // Extract playlist file name
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Extract max age of playlist data file from user
                ageInms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name skips the file entirely; a null name is then left out of
                // the error broadcast.
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist from file
                    Playlist playlist = loadPlaylist(filename, ageInms);

                    //
                    // If we have not been cancelled by user, or early during creation, then send a broadcast
                    // message back to playlist manager UI letting it know whether we loaded data from file.
                    //
                    if ( cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                        // Any of three cancel signals lands here, including a cancelled expander
                        // left over from an earlier expand in this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers STALE, NOT_FOUND or ERROR_LOADING, including
                        // when the file handler reported failure; the status extra tells receivers
                        // which.
                        if (playlist == null) {
                            final Intent intNotLoaded = new Intent();
                            intNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intNotLoaded);
                        } else {
                            // If loaded playlist is valid then broadcast to let playlist manager that it loaded...
                            if (playlist != null) {
                                final Intent intLoaded = new Intent();
                                intLoaded.setAction(ACTION_PLAYLIST_LOADED);
                                intLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the newly loaded playlist as the current one
                                setCurrentPlaylist(playlist);

                                intLoaded.putExtra(EXTRA_FILENAME, filename);
                                // The current playlist is replaced before this broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                sendBroadcast(intLoaded);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId, titlesResId, descsResId, typesResId;
                String filename;
                boolean saveToFile;

                // Use current, maybe loaded, playlist
                final Playlist source = currentPlaylist;
                // The static is copied into a local first, so a later setCurrentPlaylist cannot
                // swap the source in the middle of the build.
                if (source != null) {
                    // Keep the playlist id for error reports
                    final String id = source.id;

                    // Extract resource ids from intent
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra defaults to 0, which is not a valid resource id;
                    // getStringArray throws Resources.NotFoundException for it.
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Extract save options from intent
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name still takes the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveToFile = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // If we have already been cancelled we know not to start expansion.
                    if (cancelled) {
                        // Cancellation is checked before any resource work starts.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send message back to UI letting it know we've already cancelled
                        broadcastError(null, source.id);
                        return;
                    } else {
                        // Build the expanded playlist from the resource arrays
                        if (source != null) {
                            final Resources res = getResources();

                            if (res != null) {
                                // Stored in the field before building, so onStartCommand or
                                // onDestroy can cancel this build while it runs.
                                expander = new PlaylistBuilder(source.id, source.title);

                                if (expander != null) {
                                    // Retrieve valid values, if any, based on current localization
                                    final String[] filesArray = res.getStringArray(filesResId);
                                    // Arrays resolve against the current locale and configuration.
                                    final String[] titlesArray = res.getStringArray(titlesResId);
                                    final String[] descsArray = res.getStringArray(descsResId);
                                    final String[] typesArray = res.getStringArray(typesResId);

                                    expander.description = source.description;
                                    expander.imageUrl = source.imageUrl;
                                    expander.info = source.info;
                                    expander.category = source.category;
                                    playlist = expander
                                            .addTracks(filesArray, titlesArray, descsArray, typesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // If the expander was cancelled then the playlist is invalid.
                    if ( (expander != null) && expander.isCancelled() ) {
                        // The cancel check comes first, so a playlist returned by a cancelled
                        // build is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send message back to UI letting it know we've been cancelled
                        broadcastError(null, id);
                    } else {
                        // Report an error if no playlist could be expanded.
                        if (playlist == null) {
                            // The error broadcast carries the source playlist's id, taken before
                            // the build.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // Send message back to UI letting it know expansion failed
                            broadcastError(null, id);
                        } else {
                            // EXPANDED is set before any save, which then moves the status on to
                            // SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // If expanded playlist is valid then broadcast to let playlist manager that we expanded playlist.
                            if (playlist != null) {
                                final Intent intExpanded = new Intent();
                                intExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                                intExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the newly expanded playlist as the current one
                                setCurrentPlaylist(playlist);

                                intExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(intExpanded);
                            }

                            // If the user wants to immediately save the fully expanded playlist then do so now...
                            if (saveToFile) {
                                // The save runs synchronously on this worker thread, after the
                                // expanded broadcast has gone out.
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send message back to UI letting it know there was nothing to expand
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancellation requests as soon as they arrive, before queued work is processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Playlist manager request cancellation of the current job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread and read by the worker thread at its next check.
                cancelled = true;

                // Stop saving/loading
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop expander
                if (expander != null) {
                    expander.cancel();
                }
                
                // Since we cancelled, stop the service.
                stopSelf();
            }
        }

        // The cancel intent is still queued through super like any other; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only for fresh data; otherwise returns null with the reason left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long ageInms) {
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The clock is read before loading, so a slow load does not add to the measured
                // age.
                final long current = System.currentTimeMillis();

                // Try to load station playlist from file
                fileHandler.load(this, filename);

                // Nothing to return if file processing was cancelled or failed
                if ( !fileHandler.isCancelled() && !fileHandler.hasFailed() ) {
                    // Example: a file stamped 2 h ago gives an age of 7,200,000 ms, which is
                    // within the default 86,400,000 and counts as FRESH; 25 h gives 90,000,000 and
                    // counts as STALE.
                    final long age = current - fileHandler.timestamp;

                    // A non-positive max age means the data never gets stale
                    if ( (ageInms > 0L) && ((age < 0L) || (age > ageInms)) ) {
                        // A timestamp in the future (negative age) also counts as stale when a max
                        // age is set.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only built from the file once the data is known to be
                        // fresh.
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the current station's playlist
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio5556_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Write the playlist to the given file
            fileHandler = new Playlist.PlaylistLoader(playlist);
            // Replacing the field lets a cancel request reach this save instead of an older
            // handler.
            if (fileHandler == null) {
                return;
            }
            try {
                // Success returns early; only a thrown IOException reaches the error path below.
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intSave = new Intent();
                intSave.setAction(ACTION_PLAYLIST_SAVED);
                intSave.addCategory(Intent.CATEGORY_DEFAULT);
                intSave.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both on rejected arguments and on a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusIn) {
        // Update internal status
        status = statusIn;

        // Update persistent status preferences for this class...
        SharedPreferences prefs = getSharedPreferences(MANAGER_TAG, Context.MODE_PRIVATE);
        // commit writes synchronously, so a reader calling getStatus right after sees this value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // Runs on the worker thread, where blocking on the disk write does not stall the
                // UI.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intError = new Intent();
        intError.setAction(ACTION_ERROR);
        intError.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the extra names the failure kind.
        intError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intError.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intError);
    }
}
