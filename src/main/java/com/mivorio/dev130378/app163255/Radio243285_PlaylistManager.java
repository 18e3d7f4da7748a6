/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager broadcasts. Each
 * step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so other
 * components can poll it through readStatus and the static status helpers without binding to the
 * service. A loaded or expanded playlist goes into a static field shared with callers. Expand and
 * save read that field, so they depend on an earlier load or setCurrentPlaylist. A cancel request
 * is handled in onStartCommand before it is queued, and it marks the active loader and builder.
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

public class Radio243285_PlaylistManager extends IntentService {

    /**
     * The same string also names the SharedPreferences file and starts every broadcast action, so
     * all three share one namespace.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio243285.PlaylistManager";

    /**
     * The trailing dot lets receivers match on a prefix; for example ACTION_PREFIX +
     * ".broadcast.ERROR" starts with the returned value.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private static final String PREFS_NAME = ACTION_PREFIX;

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so that it outlives each short-lived service instance. It is replaced only by a
     * successful load or expand, or by setCurrentPlaylist, and it keeps its old value when a
     * request fails.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.extra";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Default used only when a load intent lacks the max-age extra; createLoadIntent always sets 0
     * instead, which turns the age check off.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String ACTION_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Broadcasts read this copy, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Once set by a cancel intent it stays true for the rest of this instance, so later queued
     * load and expand requests report cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean loading = status == PlaylistStatus.LOADING;
        boolean expanding = status == PlaylistStatus.EXPANDING;
        boolean loadingOrExpanding = loading || expanding;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean saving = status == PlaylistStatus.SAVING;
        boolean expanding = status == PlaylistStatus.EXPANDING;
        boolean savingOrExpanding = saving || expanding;
        return savingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(KEY_STATUS)) {
            String s = p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * IntentService uses this name for its worker thread, and the system needs the public
     * no-argument constructor to create the service.
     */
    public Radio243285_PlaylistManager() {
        super("Radio243285_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service has no usable Context until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that a save in progress can finish. The builder
        // is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Playlist load request
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than one day counts as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            // A null filename is left out of the error broadcast, because broadcastError adds the
            // filename only when it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns, because a cancel can arrive from the main thread
            // at any time during the load. A builder left over from an earlier expand in this
            // instance is also counted.
            boolean loadingCancelled = this.cancelled 
                                       || (loader != null && loader.isCancelled()) 
                                       || (builder != null && builder.isCancelled());
            if (loadingCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_PLAYLIST_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(msgIntent);
            } else {
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_STATUS, status.name());
                msgIntent
                    .putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save playlist request
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; savePlaylist turns a null playlist or missing
            // filename into ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            // Playlist expand request
            setStatus(PlaylistStatus.EXPANDING);
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = inputPlaylist.id;
            Playlist playlist = null;
            // Defaults to 0 when the extra is missing, so callers must supply all four
            // string-array ids for getStringArray to find them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist rejects it later, so the save is
            // reported as an error.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
            // Early exit so that no builder is made when a cancel came in before this request
            // started.
            boolean expandingCancelled = this.cancelled;
            if (expandingCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            }
            if (!expandingCancelled && inputPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The builder keeps the input playlist's id, title and metadata fields, so
                    // only the track list comes from resources.
                    builder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                    if (builder == null) {
                        return;
                    }
                    String[] fileNames = r.getStringArray(filesResId);
                    String[] displayNames = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] itemTypes = r.getStringArray(trackTypesResId);
                    builder.description = inputPlaylist.description;
                    builder.album = inputPlaylist.album;
                    builder.author = inputPlaylist.author;
                    builder.imageUrl = inputPlaylist.imageUrl;
                    playlist = builder
                            .addTracks(fileNames, displayNames, descriptions, itemTypes)
                            .build();
                }
            }
            // A second check catches a cancel that came in while addTracks or build was running.
            expandingCancelled = builder != null && builder.isCancelled();
            if (expandingCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist before it replaces currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                // Saving happens after the EXPANDED broadcast, so receivers may see the stored
                // status move on to SAVING and then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel request
        }
    }

    /**
     * The loader field now holds a saving loader; onDestroy checks for SAVING status so it does
     * not cancel this write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;
        // Invalid input skips the write and still ends in ERROR_SAVING plus an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            succeeded = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                succeeded = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                succeeded = false;
            }
        }
        // Only a save call that returned without throwing counts as success and sends
        // PLAYLIST_SAVED with the filename.
        if (succeeded) {
            setStatus(PlaylistStatus.SAVED);
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_SAVED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(msgIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Example: maxAgeMillis is 86,400,000 and the file timestamp is 1,000 ms before startTime, so
     * age is 1,000 and the result is FRESH. A timestamp after startTime gives a negative age, so
     * the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Captured before the load so that the time spent reading the file does not add to the
            // playlist's age.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader leaves status at LOADING, and onHandleIntent then changes it to
            // CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long timestamp = loader.timestamp;
                long now = startTime;
                long age = now - timestamp;
                // A non-positive max age accepts a playlist of any age
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    // AudioService is told only about fresh playlists; stale ones are never handed
                    // out.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Runs at once on the main thread, unlike onHandleIntent, which waits in the queue, so a
     * cancel can reach the job that is running. The super call still queues the cancel intent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling any pending loader or
            // builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and readers who react to that broadcast see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(KEY_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must expect either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
