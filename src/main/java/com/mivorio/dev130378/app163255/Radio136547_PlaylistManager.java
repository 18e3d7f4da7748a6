/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports outcomes as
 * local broadcasts. Each action moves a PlaylistStatus that is kept both in a field and in private
 * SharedPreferences, so other components can poll it through the static helpers. A loaded or
 * expanded playlist is held in the static sharedPlaylist, which EXPAND and SAVE then read, so
 * EXPAND needs a prior successful LOAD or a setSharedPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging and cancelling the current loader or expander.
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

public class Radio136547_PlaylistManager  extends IntentService {
    /**
     * Action and broadcast strings all start with this prefix; the extras use a different prefix
     * without the Radio136547 segment, so the two sets never collide.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the last status under the key STATUS.
     */
    private static final String TAG_STATE = "com.mivorio.dev130378.app163255.Radio136547.PlaylistManager";
    /**
     * Set in onCreate; every broadcast goes through it, so results stay within this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent with max age 0, which turns off the staleness check in
     * loadPlaylist so any cached file is accepted; without that extra, onHandleIntent would
     * default to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(Radio136547_PlaylistManager.ACTION_LOAD);
        i.setClass(ctx, Radio136547_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread and mark them
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory mirror of the persisted status; broadcastError and the NOT_LOADED broadcast report
     * this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not reset anywhere here, so every later LOAD or EXPAND
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; written on a successful LOAD or EXPAND and by
     * setSharedPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * Returns null on cancel, read error, stale cache, missing file or IOException. On cancel the
     * status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return pl;
                };
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                } else {
                    // Check if file in cache is too old
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and STALE is returned; a negative age, from a
                    // timestamp later than now, is stale too. A maxAgeMillis of 0 or less skips
                    // the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(pl);
                        return pl;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio136547_PlaylistManager() {
        super("Radio136547_PlaylistManager");
    }

    /**
     * Lets callers outside the service read the last persisted status; UNKNOWN if none was ever
     * written. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences s = ctx.getSharedPreferences(TAG_STATE, MODE_PRIVATE);
        if (s != null && s.contains("STATUS"))
            status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }
    /**
     * Saves through a new PlaylistLoader wrapped around pl, replacing the loader field. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast carrying the filename; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename))  {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING at this point, onDestroy leaves this loader alone rather
            // than marking it cancelled.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the field and persists the name synchronously with commit, so a readStatus call from
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences s = getSharedPreferences(TAG_STATE, MODE_PRIVATE);
        if (s != null) {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The error broadcast carries the current status, so callers set the failure status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio136547_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * These checks read the persisted status, so after a cancel or a stopped service they report
     * whatever status was written last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still pending or running is marked cancelled unless a save is in progress, so a
     * save is not cut short; an active expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
                (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order; the status set at
     * the start of each branch is what the static checks report while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand may arrive during loading; any of the three
                    // cancel signals turns the result into CANCELLED_LOADING and an error
                    // broadcast instead of LOADED or NOT_LOADED.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl!= null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(Radio136547_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getSharedPlaylist get the new one.
                                sharedPlaylist = pl;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(Radio136547_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells why: STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = getSharedPlaylist();
                String plId = null;
                if (pl != null) {
                    plId = pl.id;
                    // Expand basic playlist into full playlist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag; an empty filename turns it off, while a null filename
                    // leaves it to the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    Playlist expandedPlaylist = null;
                    // A cancel flagged before expansion starts ends here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the basic playlist's id and title,
                                // copies its description, image URL, author and category, and
                                // takes the tracks from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = pl.description;
                                    expander.imageUrl = pl.imageUrl;
                                    expander.author = pl.author;
                                    expander.category = pl.category;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                            trackTypes) .build();
                                }
                            }
                        }
                    }

                    // A builder marked cancelled takes precedence over any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the shared copy is
                        // replaced and EXPANDED is broadcast; the optional save follows the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast expanded result.
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intent1);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist sets its own SAVED or ERROR_SAVING status and sends its
                            // own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    // No shared playlist, so nothing to expand; plId is still null here, so the
                    // error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here means the status reads SAVING even when savePlaylist rejects
                // its inputs, until ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued for onHandleIntent, so
     * a CANCEL takes effect during a running LOAD or EXPAND instead of waiting its turn. The
     * CANCEL intent is still passed to the superclass, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
