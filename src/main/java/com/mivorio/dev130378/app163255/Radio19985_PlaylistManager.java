/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to a private SharedPreferences file, so other components can poll
 * it through the static getters, and each outcome is sent as a local broadcast. A loaded or
 * expanded playlist is kept in a static field shared across the process and is also handed to
 * AudioService. A CANCEL intent is handled in onStartCommand on the main thread, possibly while
 * work is running, and flags the current loader or expander so the worker sees it once its
 * blocking call returns; volatile fields carry this state between the two threads.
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

public class Radio19985_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; LOAD and EXPAND set it on success, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Only ever set to true here, by CANCEL on the main thread, so it stays set for the rest of
     * this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts take their STATUS extra
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and also for each save, and read from the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    public Radio19985_PlaylistManager() {
        super("Radio19985_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.LOAD", null, context,
                Radio19985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last write by any instance and keeps that
     * value until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws on a name outside the enum,
     * and setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, because every branch there
        // ends in a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the saver created in savePlaylist, so the SAVING check keeps a
     * save in progress from being marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop loading if possible
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop expanding if possible
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because onHandleIntent handles intents one after another and could
        // not see it while a load or expand is still running; super still queues the intent, and
        // onHandleIntent then matches no action for it.
        if ((intent != null)
                && ("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            // Stop loading if possible
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Stop expanding if possible
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander once more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that pollers see it during the blocking read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                // With the extra absent the default is 24 hours in milliseconds, while
                // createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename still gets an ERROR broadcast, because broadcastError simply
                // leaves out the FILENAME extra.
                if ((filename == null) || ("".equals(filename))) {
                    // "ERROR_LOADING"
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This runs after the blocking load because a CANCEL may arrive during it, and
                // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    // "CANCELLED_LOADING"
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist; for example, a file older than the
                    // max age gives STATUS "STALE".
                    notLoadedIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a replacement for the current playlist from four string-array resources
                // whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String filename = "";
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource-id extras must be supplied, since the default of 0 names
                    // no resource for getStringArray.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, and !"".equals(null) is true, so null plus the
                    // save flag reaches savePlaylist, which reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding &= intent.getBooleanExtra(
                            "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] filesArray = null;
                    String[] titlesArray = null;
                    String[] descriptionsArray = null;
                    String[] trackTypesArray = null;
                    // The cancel flag is checked before any resources are read.
                    if (cancelled) {
                        // "CANCELLED_EXPANDING"
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes only the id, title, player state, shuffle, repeat
                            // and current index from the old playlist, and its tracks come from
                            // the four arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.playerState = playlist.playerState;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.position = playlist.getCurrentIndex();
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel can reach the expander while the build runs; the saved playlistId
                    // is used here because playlist itself may be null by now.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // "CANCELLED_EXPANDING"
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Order on success: EXPANDED status, AudioService notified, static field set,
                    // broadcast sent, then the optional save, which moves the status on to SAVING
                    // and SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        // "EXPANDED"
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(
                                    "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentExpanded.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // "ERROR_EXPANDING"
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // "ERROR_EXPANDING"
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null when the playlist is stale, not found, failed to read, or was cancelled or
     * errored during open. After a cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file maps to NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        // "ERROR_LOADING"
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long playlistAge = now - playlistLoader.timestamp;
                // Example: with a max age of 86400000 and a timestamp from 25 hours ago, the age
                // is 90000000, which is larger, so the result is STALE. A negative age, meaning a
                // timestamp in the future, is stale too.
                if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
                    // "STALE"
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                // "FRESH"
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // "NOT_FOUND"
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // "ERROR_LOADING"
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked here as well because the EXPAND path calls this with a filename that may be
        // null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the EXPAND path arrives with its status at EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved, and the SAVING status keeps
        // onDestroy from marking it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // "SAVED"
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * different prefix.
     */
    public static String getPrefix() {
        return ("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.");
    }
}
