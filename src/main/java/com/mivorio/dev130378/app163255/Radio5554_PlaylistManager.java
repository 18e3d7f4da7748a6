/*
 * An IntentService that loads, expands and saves one playlist, handling one queued intent at a
 * time on its worker thread and dispatching on the LOAD, EXPAND and SAVE actions. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getters can read progress from other components without a service instance. Outcomes go
 * out as local broadcasts, and a loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read; a LOAD or setCurrentPlaylist must therefore come
 * first. A CANCEL intent reaches onStartCommand on the main thread, where it flags and stops the
 * loader or builder that the worker may be running.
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

public class Radio5554_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced after a successful LOAD or EXPAND
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Both fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel the loader or builder that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a CANCEL intent, and nothing shown resets it. After that, any LOAD or EXPAND
     * this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy tests it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Radio5554_PlaylistManager()
    {
        super("Radio5554_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. The max age has to be passed as 0 because onHandleIntent
     * otherwise defaults it to 86400000 ms, and 0 makes loadPlaylist skip the staleness check.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.LOAD", null, context, Radio5554_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); // Never apply max age to initial load

        return intent;
    }

    /**
     * Reads the name that setStatus stored. Null prefs or a missing key give UNKNOWN, and
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager", Context.MODE_PRIVATE);
        final PlaylistStatus status = (prefs != null && prefs.contains("STATUS")) ?
                PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                PlaylistStatus.UNKNOWN;

        return status;
    }

    /**
     * Common prefix of this class's action and broadcast strings; for example, prefix plus
     * "action.LOAD" equals the LOAD action that onHandleIntent matches.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on without running a
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on every failure. A stale file sets STALE, a missing file NOT_FOUND and other
     * IO errors or a failed loader ERROR_LOADING. A cancelled loader returns null and leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh loader is made on every call and stored in the field, so a CANCEL or onDestroy
        // arriving mid-load can mark this loader cancelled.
        final Playlist.PlaylistLoader reader = loader = new Playlist.PlaylistLoader();

        if (reader != null)
        {
            try {
                // The age is measured from when loading began, not from when it finished.
                long startLoadTime = System.currentTimeMillis();
                // Load playlist
                loader.load(Radio5554_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
                    // With a max of 86,400,000 the playlist passes, while a timestamp later than
                    // the start gives a negative age and counts as stale.
                    long fileAge = startLoadTime - loader.timestamp;

                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillisecs > 0)
                    {
                        if (fileAge < 0 || fileAge > maxAgeMillisecs)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // Status becomes FRESH and AudioService gets the playlist before it is
                    // returned. currentPlaylist is not set here; onHandleIntent sets it only if no
                    // cancellation is seen afterwards.
                    Playlist playlist = loader.getPlaylist(Radio5554_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends in
     * ERROR_SAVING plus an ERROR broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Stays false on every path that skips the write or throws, so one block below reports
        // each of these failures.
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set before the write so that onDestroy, which checks for SAVING, leaves this
            // loader's state alone while saving.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(Radio5554_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(broadcast);

                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the name is persisted with commit(), which writes
     * synchronously, so the stored value is in place before setStatus returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than the field, so they work
     * from any component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through this LocalBroadcastManager, so they are delivered only to
        // receivers registered inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is not marked cancelled so an in-progress save can complete. A
        // pending or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                // The state is assigned directly; the worker sees it through loader.isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the failure status before
     * calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Once true, this gates off the later steps of LOAD so that only one outcome broadcast is
        // sent.
        boolean errorOccurred = false;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                // When the extra is absent the max age is 86400000 ms; buildLoadIntent always
                // passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename is rejected before any loader is made, and the ERROR
                // broadcast then carries no usable filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    errorOccurred = true;
                    broadcastError(filename, null);
                }

                if (!errorOccurred) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancelled load is reported as such, without a result
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // This overwrites whatever status loadPlaylist left, including FRESH, and
                        // any playlist it returned is dropped without updating currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        errorOccurred = true;
                        broadcastError(filename, null);
                    }

                    if (!errorOccurred) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before localBroadcastManager.sendBroadcast is called with the loaded
                                // broadcast.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                                // Receivers get both the file name and the loaded playlist's id.
                                broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            // A null result from loadPlaylist without cancellation ends here
                            // rather than in the ERROR broadcast.
                            broadcast.setAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Whatever status loadPlaylist left, for example STALE or NOT_FOUND.
                            broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current; with none, it falls through to
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing id extra defaults to 0, and Resources.getStringArray rejects 0
                    // with Resources.NotFoundException.
                    int expandedFilesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", 0);
                    int expandedTitlesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int expandedDescriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int expandedTrackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filePath = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a path that is not "". A null path passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filePath)) && intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets only id and title here and four metadata fields
                            // below, so the built playlist's tracks are exactly those added from
                            // the four resource arrays.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] expandedFiles = resources.getStringArray(expandedFilesResId);
                                String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
                                String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
                                String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);

                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.info = playlist.info;

                                playlist = playlistBuilder.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expansion is reported as such, without a result
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order matters: status EXPANDED, then AudioService, then the broadcast, then
                    // the optional save, whose own statuses replace EXPANDED.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist, still the unexpanded
                        // playlist at this point, is replaced just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The expanded playlist, not the earlier one, is written to filePath.
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is persisted even before savePlaylist checks its arguments, and a null
                // currentPlaylist then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
        // reach a loader or builder already busy on the worker instead of waiting behind it.
        if (intent != null)
        {
            if ("com.mivorio.dev130378.app163255.Radio5554.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
