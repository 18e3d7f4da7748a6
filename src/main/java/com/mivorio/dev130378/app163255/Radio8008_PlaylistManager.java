/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager. Each step goes
 * through setStatus, which keeps the status in a field and in shared preferences, so the static
 * is* helpers can read it from any context. The static currentPlaylist links the actions: a
 * successful load or expand stores its result there, and expand and save read from it, so one of
 * those (or setCurrentPlaylist) must come first. A cancel intent takes effect at once in
 * onStartCommand, which flags the running loader or builder.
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

public class Radio8008_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the most recent load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader  loader;
    /**
     * Builder from the most recent expand; a cancel intent or onDestroy calls cancel on it while
     * it may still be adding tracks.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set when a cancel intent arrives and never reset, so later load and expand requests handled
     * by this instance report cancellation.
     */
    private volatile boolean           cancelled;
    /**
     * Static, so it outlives each service instance and carries a playlist from a load or expand to
     * a later expand or save.
     */
    private static Playlist            currentPlaylist;
    private LocalBroadcastManager                          localBroadcastManager;

    public Radio8008_PlaylistManager() {
        super("Radio8008_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
     * would default to 86400000 ms, that is 24 hours.
     */
    static Intent createLoadIntent(Context context, String pFileName) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio8008_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING; otherwise a pending or running
        // loader is marked cancelled as the service goes away.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty name fails at once with ERROR_LOADING; the error broadcast
            // carries the name only when it is non-null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation wins over the result: even a playlist that loaded is dropped if the
            // cancel flag, the loader, or a builder left from an earlier expand reports cancelled.
            if (cancelled || (loader!=null && loader.isCancelled()) || (builder!=null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(fileName, playlist);
            } else {
                // A null playlist leaves the status that loadPlaylist set, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and the broadcast passes it along.
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding starts from the shared playlist; its id is kept in plistId for the error
            // broadcasts further down.
            final Playlist plist = currentPlaylist;
            if (plist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String plistId = plist.id;
            // Missing resource ids default to 0, so the caller must supply all four string-array
            // ids for getStringArray to find them.
            final int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName           = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a name other than the empty string; a null name still
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder goes into the field before tracks are added, so a cancel
                    // arriving during addTracks or build can reach it.
                    builder = new Playlist.PlaylistBuilder(plist.id, plist.title);
                    if (builder!=null) {
                        final String[] files        = resources.getStringArray(filesResId);
                        final String[] titles       = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        // Copy over the details of the original playlist
                        builder.author = plist.author;
                        builder.description = plist.description;
                        builder.info = plist.info;
                        builder.category = plist.category;

                        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build discards whatever was built.
            if (builder!=null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
                return;
            }
            // No resources, or a null result from build, leaves newPlaylist null and ends in
            // ERROR_EXPANDING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService learns of the new playlist before listeners get the broadcast,
                // which also replaces currentPlaylist; saving only follows a successful expand.
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plistId);
            }
        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader, which replaces the loader field so cancel
     * and onDestroy see it. Success broadcasts PLAYLIST_SAVED; rejected input or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads the file through a new loader and returns the playlist only when the load succeeds and
     * is fresh enough; on a null return the status set here tells the caller why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, fileName);
            // This returns null. A failure sets ERROR_LOADING; a cancel leaves the status to the
            // caller, which reports CANCELLED_LOADING.
            if (loader.hasFailed() || loader.isCancelled()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age runs from the saved timestamp to the moment loading began. With startTime 10000
            // and timestamp 4000, age is 6000, which is STALE for maxAge 5000; a timestamp after
            // startTime gives a negative age, also STALE; maxAge 0 skips the check.
            long age = startTime - loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, but currentPlaylist is only set later, when
            // broadcastPlaylistLoaded runs.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        final String action = intent!=null ? intent.getAction() : null;
        if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            cancelled = true;
            if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder!=null) builder.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to super and queued, but onHandleIntent has no branch
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Stores the status in memory and persists it to the shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until the write finishes, which is acceptable because setStatus is
                // only called from the worker-thread request handling.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string is turned back into the
     * enum by name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so this is true in either state.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Receivers tell errors apart by EXTRA_STATUS, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes the shared current playlist only here, at broadcast time.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio8008.PlaylistManager";
    private static final String ACTION_PRE = "com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOAD = ACTION_PRE + "action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PRE + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PRE + "action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = ACTION_PRE + "action.CANCEL";
    private static final String BROADCAST_PRE = "com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PRE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PRE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PRE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PRE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PRE + "ERROR";
    /**
     * Extra keys use this prefix, which differs from ACTION_PRE and BROADCAST_PRE.
     */
    private static final String PRE = "com.mivorio.dev130378.app163255.PlaylistManager.";
    private static final String EXTRA_FILENAME = PRE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PRE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PRE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PRE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PRE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PRE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PRE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PRE + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PRE + "extra.PLAYLIST_ID";
}
