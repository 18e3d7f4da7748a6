/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A loaded or expanded Playlist is kept in the static
 * sharedPlaylist, which the expand and save actions read and other components reach through
 * getSharedPlaylist. Every step writes a PlaylistStatus both to a volatile field and to
 * SharedPreferences, so the static is... helpers can answer from any component without binding.
 * Loading goes through loadPlaylist, which reads with a PlaylistLoader, checks the age and
 * notifies AudioService. Expanding builds a new Playlist from the shared one's metadata plus four
 * string-array resources, and can save it afterwards. A cancel request is handled in
 * onStartCommand on the main thread, which flags the running loader or builder.
 */
package com.mivorio.dev130378.app163255;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    PlaylistManager Service

    Responsible for loading Playlist from file, expanding Tracks with additional data,
    and saving modified Playlist back to file. Playlist is stored in static
    field so that playlist may be read by Activities without passing reference via
    Intent.
*/
public class Radio71069_PlaylistManager extends IntentService {

    /**
     * Public prefix for the action and broadcast names, also returned by getActionPrefix, so
     * receivers can build or filter the same names.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio71069.PlaylistManager.";

    // prefix of the Intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.";

    // name of the SharedPreferences holding the persisted status
    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio71069.PlaylistManager";

    //  set this to TRUE in a different thread to cancel pending operations
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread, and broadcastError copies its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save. onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by the expand action; the main thread calls cancel() on it through onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    //
    //  Actions
    //
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // cancel pending operations
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Strong reference to the last loaded or expanded Playlist, shared with Activities.
    private static Playlist sharedPlaylist;

    //
    //  Broadcasts
    //
    // Playlist successfully loaded from file.
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // Playlist not loaded from file.
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Playlist successfully expanded
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Playlist successfully saved to file
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Error loading, expanding, or saving playlist
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    // Possible extras
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent uses AlarmManager.INTERVAL_DAY. A value of 0 or
     * less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    //
    // Extras for PlaylistExpander
    //
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * These resource ids default to 0 when the extra is absent, and 0 is never a valid resource
     * id.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Created in onCreate before any intent is handled. All result broadcasts go through it, so
     * they reach only receivers registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /*
        INTENT CREATORS
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. Its max age of 0 means loadPlaylist never
        // reports STALE for this request.
        Intent result = new Intent(ACTION_LOAD, null,
                context, Radio71069_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null on cancel, failure, missing file or stale data. Cancel leaves the
     * status the caller set (LOADING), while the other cases set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist p = null;;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before the file is read, so the age below is measured from the
                // start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    //  cancelled
                } else if (playlistLoader.hasFailed()) {
                    //  error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Despite its name, this value is the playlist's age. For example, now 10,000
                    // and timestamp 4,000 give an age of 6,000 ms; with a max age of 5,000 that is
                    // STALE. A negative age, meaning a timestamp in the future, is also treated as
                    // stale.
                    long lastModified = now - playlistLoader.timestamp;
                    if (   (maxAgeInMillis > 0L)
                        && (lastModified < 0 || lastModified > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist before any broadcast.
                        // sharedPlaylist is not set here; onHandleIntent sets it.
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and so must be caught first.
                // This gives a missing file its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /*
        Read the status persisted in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the value that setStatus wrote under the key "STATUS", which works from any
        // component. If the key is missing the result is UNKNOWN, and a stored name that matches
        // no constant makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences persistentState = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (   persistentState != null
            && persistentState.contains("STATUS")) {
            status = PlaylistStatus.valueOf(persistentState.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the playlist that getSharedPlaylist returns and that the next expand or save action
     * reads.
     */
    static void setSharedPlaylist (Playlist p) {
        sharedPlaylist = p;
    }

    /*
        Persist Playlist. This is a blocking operation.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty filename, or a null playlist, ends the save at once with ERROR_SAVING
        // and an error broadcast that carries whatever filename was given.
        if (   p == null
            || filename == null
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING must be set before writing, because onDestroy checks it and leaves a loader
            // alone while a save is under way.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is written only after save returns without an IOException, and the
                    // success broadcast carries the filename.
                    setStatus (PlaylistStatus.SAVED);
                    Intent notification = new Intent().setAction(PLAYLIST_SAVED_BROADCAST)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notification);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field, then writes the name with commit(), which blocks until stored. This means
     * a readStatus call from another component sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences persistentState = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (persistentState != null) {
            SharedPreferences.Editor prefsEditor = persistentState.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling this. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notification = new Intent().setAction(ERROR_BROADCAST)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notification);
    }
    /*
        Return last loaded or expanded Playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the field. It
     * reflects the last setStatus from any instance, and a status written before the process ended
     * stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (   (currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (   (currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /*
        Boilerplate
     */
    public Radio71069_PlaylistManager() {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("Radio71069_PlaylistManager");
    }

    @Override
        public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //  cancel pending operations
    @Override
    public void onDestroy() {
        //  The loader is persisting to disk, so let's let it finish.
        if (   (this.status != PlaylistStatus.SAVING)
            && (this.playlistLoader != null)
            && (   this.playlistLoader.isPending()
                || this.playlistLoader.isRunning())) {
            // The state is written directly from the main thread while the worker may be inside
            // load, and this step is skipped when status is SAVING.
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (   this.playlistExpander != null
            && (   this.playlistExpander.isPending()
                || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //  Runs the requested operation on the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, so a CANCEL intent only arrives after
        // earlier work is done; the real cancelling happens in onStartCommand.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole read. If
                // the load is cancelled, loadPlaylist leaves this value in place.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (   filename == null
                    || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the result. A cancel seen here gives
                    // CANCELLED_LOADING and an error broadcast, and sharedPlaylist keeps its old
                    // value even if a playlist was read.
                    if (   cancelled
                        || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent notification = new Intent().setAction(PLAYLIST_LOADED_BROADCAST)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getSharedPlaylist gets the new playlist.
                            sharedPlaylist = p;
                            notification.putExtra(EXTRA_FILENAME, filename)
                                    .putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                    } else {
                        //  load operation errored out
                        Intent notification = new Intent().setAction(PLAYLIST_NOT_LOADED_BROADCAST)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename);
                        // EXTRA_STATUS carries the reason that loadPlaylist stored: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastManager.sendBroadcast(notification);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static field. If setSharedPlaylist runs meanwhile, the
                // build still uses the old playlist.
                Playlist oldPlaylist = sharedPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the filename is not "" and the extra is true. A
                    // missing filename (null) passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveOldPlaylist = (   (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before the build starts stops here without creating a
                    // builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the old id and title. Description, imageUrl,
                            // info and category are then copied, so the new playlist keeps the old
                            // metadata and takes its tracks from the four resource arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistExpander.description = oldPlaylist.description;
                                this.playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                this.playlistExpander.info = oldPlaylist.info;
                                this.playlistExpander.category = oldPlaylist.category;
                                newPlaylist =
                                        this.playlistExpander
                                        .addTracks(  files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result it returned, and the error
                    // broadcast names the old playlist id.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        //  cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before sharedPlaylist is replaced and
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent notification = new Intent().setAction(PLAYLIST_EXPANDED_BROADCAST)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            notification.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                        if (saveOldPlaylist) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, oldPlaylistId);
                    }
                } else {
                    // No playlist has been loaded yet, so the error broadcast has neither filename
                    // nor playlist id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_SAVE).equals(action)) {
                // If the shared playlist is null, savePlaylist overwrites this with ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                Playlist p = sharedPlaylist;
                savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((ACTION_CANCEL).equals(action)) {
                //nothing to do
            }
        }
    }

    //  Main thread method: sets cancelled
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (   (intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread when the intent arrives, not when it is dequeued, so it
            // can reach work already in progress. It sets the flag, marks the loader cancelled,
            // cancels the builder and stops the service. The intent is then queued, and
            // onHandleIntent ignores it.
            cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
