/*
 * Runs playlist jobs one at a time on an IntentService worker thread. The jobs load a playlist
 * file, expand the last loaded playlist with tracks from string-array resources, and save it. Each
 * job records its progress through setStatus, which keeps the status in a field and also commits
 * it to private shared preferences, so the static getStatus and is* helpers can read it from any
 * Context. Outcomes go out as local broadcasts carrying the file name, playlist id or status. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which later expand and save
 * jobs start from. A cancel intent is caught in onStartCommand and marks the current loader or
 * builder cancelled.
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

public class Radio71067_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so they stay inside
     * this app's process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; they hold the most recent expansion
     * builder and the most recent load or save loader.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared in this class, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; written by setPlaylist and by successful load
     * and expand jobs, and read by expand and save jobs.
     */
    private static Playlist sharedPlaylist ;

    public Radio71067_PlaylistManager() {
        super("Radio71067_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylistFile treats as accepting a file of any age, so
     * the one-day default in onHandleIntent never applies to these intents.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71067_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * within maxAge. Otherwise it returns null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or left unchanged when the loader was cancelled without failing. The loader is
     * kept in the field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The clock is read before loading starts, so the time spent loading does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader sets no status here, so the status stays LOADING for the
                // caller to act on.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp two hours before now with maxAge of one day gives age
                    // 7,200,000 ms, within 86,400,000, so FRESH; a timestamp later than now gives
                    // a negative age, which is STALE whenever maxAge is positive.
                    final long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored;
     * Enum.valueOf throws IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PLAYLIST_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
           stat =  PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Actions and broadcast names share this prefix, while extras use EXTRA_PREFIX below, which
     * lacks the Radio71067 segment; senders and receivers must use these exact strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio71067.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Name of the private shared-preferences file in which the status is kept under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_FILE_NAME = "com.mivorio.dev130378.app163255.Radio71067.PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Replaces the playlist that the next expand or save job starts from.
     */
    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED. A null playlist,
     * a null or empty file name, or an IOException instead ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // Reached only when save returns normally; an exception skips it, so the
                    // failure branch below runs.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcast.sendBroadcast(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first, then commit writes synchronously, so a getStatus call from
     * another component right afterward sees the new value.
     */
    private void setStatus(final PlaylistStatus stat) {
        status = stat;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PLAYLIST_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so setStatus must run before this; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playListId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        localBroadcast.sendBroadcast(result);
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus stat = getStatus(contextWrapper);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Both count because an expand job can end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus stat = getStatus(contextWrapper);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is pending or running is marked cancelled unless the status is SAVING, and a
     * pending or running builder is cancelled.
     */
    @Override
    public void onDestroy()	{
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
                loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; each branch sets a starting status,
     * does its job, then broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the age limit is one day, 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 1 day
            // A null or empty file name skips loading entirely and reports ERROR_LOADING.
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = loadPlaylistFile(fileName, maxAge);
                // Any cancellation flag wins over the result: even a playlist that loaded is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null &&  loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver can read it through
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, fileName);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(result);
                        }
                    } else {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is NOT_FOUND, STALE or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcast.sendBroadcast(result);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist last loaded or set.
            Playlist playlist = sharedPlaylist;
            if (playlist != null) {
                final String originalPlaylistName = playlist.id;
                // Missing resource ids default to 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null name still reads the flag, since the check only rejects the empty string;
                // savePlaylist then rejects a null name and reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel received before this point ends the job without building anything.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistName);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new builder copies the original id, title, author, category,
                            // description and image URL, then adds tracks from the four resource
                            // arrays.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING even
                // when a playlist came back.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistName);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers of PLAYLIST_EXPANDED and
                            // the following save see the expanded playlist.
                            sharedPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(result);
                        }
                        // The save sends its own SAVED or error broadcast after the EXPANDED one,
                        // and it changes the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistName);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever sharedPlaylist holds at this moment; a null playlist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = sharedPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
     * effect while an earlier job is still inside onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf with no start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
