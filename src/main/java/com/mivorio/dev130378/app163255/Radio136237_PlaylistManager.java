/*
 * Runs playlist work for the app on an IntentService worker thread: loading from a file, expanding
 * the loaded playlist with tracks from string-array resources, and saving to a file. Each step is
 * driven by an action intent and reports its result through a local broadcast. Progress is written
 * to SharedPreferences so other components can read it with readStatus and the is... helpers. The
 * current playlist lives in a static field: LOAD and EXPAND set it, while EXPAND and SAVE read it.
 * Cancel requests arrive in onStartCommand on the main thread and set volatile fields that the
 * worker checks once its work returns.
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

public class Radio136237_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.";
    /**
     * Callers use this to build or match the action and broadcast strings, which all start with
     * PREFIX; the EXTRA_* keys use their own literal prefix.
     */
    public static String getActionPrefix()
    {
        return PREFIX;
    }
    public static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio136237.PlaylistManager";
    /**
     * Key under which writeStatus stores the status as its enum constant name.
     */
    public static final String PREFS_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a LOAD intent carries no
     * max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A static field, so the playlist outlives any one service instance; LOAD and EXPAND replace
     * it from the worker thread.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;

    /**
     * Set the loaded playlist
     *
     * @param playlist The playlist to set
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * @return The currently loaded playlist (or null if none)
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * The last status passed to writeStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio136237_PlaylistManager() {
        super("Radio136237_PlaylistManager");
    }

    /**
     * Read the last known playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN; a stored string that names no constant
        // makes valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Create an intent that will cause the loadPlaylist to load a playlist
     * @param context The context to use
     * @param filename The filename of the playlist to load
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intent that will cause the loadPlaylist to load a playlist
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio136237_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a cached file of any age is
        // accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the selected playlist
     *
     * @param filename The filename of the playlist to load
     * @param maxAgeMillisecs if value is 0 or less then there is no age limit. If 1 or more then only load the playlist if the cache is not older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, and the age is measured from it to
                // loader.timestamp.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: a limit of 500 with a timestamp 1,000 ms before now gives age
                    // 1,000, which is over 500, so the status is STALE and null is returned. A
                    // timestamp after now gives a negative age, which is also STALE unless the
                    // limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the open was cancelled or failed, the cache was stale, or reading threw. A
        // cancelled open leaves the status as the caller set it (LOADING).
        return playlist;
    }

    /**
     * @return true if the playlist manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * @return true if the playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * @return true if the playlist manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save the playlist to the specified file
     *
     * @param playlist The playlist to save
     * @param filename The filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing to disk. It only sets
        // ERROR_SAVING and sends an error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            writeStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field makes it visible to onDestroy, which
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException, and the
                    // broadcast follows it.
                    writeStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    private void writeStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads this.status to fill EXTRA_STATUS.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the value is stored before the caller's next
                // step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running or pending is marked cancelled when the service is destroyed. A
        // save is left alone so the file is not cut off partway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Start the service with ACTION_CANCEL to cancel any load or expand currently pending
     *
     * @param intent The intent to act on
     * @param flags The intent flags
     * @param startId The start Id
     * @return The result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService runs queued intents one at a time, so
            // onHandleIntent would not see CANCEL until the current load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand still queues this CANCEL intent; onHandleIntent ignores it
                // when it comes up.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any checks, so a cancelled load keeps LOADING until
                // CANCELLED_LOADING replaces it below.
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default, while createLoadIntent passes 0 for
                // no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist read
                    // before the cancel is dropped and never stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // This reads the static field; the local of the same name in the LOAD branch does
                // not reach here.
                final Playlist source = loadedPlaylist;
                if (source == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String id = source.id;
                // A missing resource-id extra gives 0, and getStringArray throws
                // Resources.NotFoundException for that id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty.
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // This flag is checked before any resources are read, so a cancel that arrived
                // earlier skips the whole expand.
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the source's id and title. The other metadata is
                        // copied below, and the tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.description = source.description;
                            expander.info = source.info;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over a built result: CANCELLED_EXPANDING is reported
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,id);
                } else if (expanded != null) {
                    // The order is EXPANDED status, AudioService, stored playlist with broadcast,
                    // then an optional save that moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    writeStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                         savePlaylist(expanded, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again. With no loaded playlist it changes the status
                // to ERROR_SAVING and sends an error broadcast.
                writeStatus(PlaylistStatus.SAVING);
                Playlist savedPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Intent to cancel loading and/or expanding -- handled in onStartCommand
            }
        }
    }
}
