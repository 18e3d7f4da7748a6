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
 * 
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread via a Playlist loader.
 */
public class Radio136548_PlaylistManager extends IntentService
{
    /**
     * An instance of a loader task, used internally for loading and saving
     * the playlist.
     */
    private volatile Playlist.PlaylistLoader persistTask;

    /**
     * An instance of playlist expansion task.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Flag that is set when service is being cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager, for sending Intents within the local scope.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current Playlist manager status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded Playlist, living statically between instances of
     * this service.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Radio136548_PlaylistManager()
    {
        super("Radio136548_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this class, so only this service handles the load request.
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Radio136548_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. All but the cancel set a status; on cancel the status stays as the caller left
     * it, LOADING in onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        persistTask = new Playlist.PlaylistLoader();
        if (persistTask != null)
        {
            try
            {
                // Taken before load(), so the age runs from the start of the request back to the
                // file's timestamp.
                long before = System.currentTimeMillis();
                persistTask.load(this, filename);
                if (persistTask.isCancelled() || persistTask.hasFailed())
                {
                    if (persistTask.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long after = persistTask.timestamp;
                // Example: before = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms,
                // well inside the one-day default of 86,400,000 ms.
                long age = before - after;
                // A max age of 0 or less skips the check. A negative age (timestamp in the future)
                // counts as stale, as does any age past the limit.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is read only after the staleness check, so stale files are never
                // parsed.
                playlist = persistTask.getPlaylist(this);                
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here; loadedPlaylist is set later by
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so it must be caught first or the
                // compiler rejects the later catch. A missing file gets its own status and no
                // stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current status in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is the result when nothing has been stored yet. A stored value must be a
        // PlaylistStatus name, because valueOf throws on any other text.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String text = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(text);
        }

        return value;
    }

    /** Prefix on action string. */
    public static String getActionPrefix()
    {
        // Every ACTION_ and BROADCAST_ string is built from this prefix, so changing it changes
        // what senders and receivers must match.
        return "com.mivorio.dev130378.app163255.Radio136548.PlaylistManager.";
    }

    /** Name of the shared preferences holding the status. */
    private static final String PREFS_NAME =
            "com.mivorio.dev130378.app163255.Radio136548.PlaylistManager";

    /** The current known status of the playlist manager. */
    private static final String EXTRA_STATUS = 
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";

    /** Explicitly loads an existing Playlist */
    static final String ACTION_LOAD = getActionPrefix()
            + "action.LOAD";

    /** Starts expansion of a Playlist as a background task. */
    static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";

    /** Saves a Playlist to the filesystem. */
    static final String ACTION_SAVE = getActionPrefix()
            + "action.SAVE";

    /** Cancels any outstanding Playlist actions. */
    static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    /** New Playlist is now loaded in the program. */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /** No Playlist could be loaded. */
    public static final String BROADCAST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /** Describes any previous error that may have occurred. */
    public static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /** Playlist is now expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /** Playlist is saved, finally. */
    public static final String BROADCAST_PLAYLIST_SAVED = 
            getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    
    /** The filename of the Playlist which was just loaded. */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";

    /** The ID of the Playlist which was just loaded. */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Max age of the saved playlist in milliseconds; older files count as
     * stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These resource-ID extras are read only by ACTION_EXPAND and default to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sets the loaded playlist, which triggers the UI to display it.
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the Playlist.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        // Rejected input still produces ERROR_SAVING and an error broadcast; the filename extra is
        // added only if it is non-null.
        if (playlist == null
                || filename == null
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before save() so that onDestroy leaves this persistTask running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader reference, so a cancel request reaches only this save.
        persistTask = new Playlist.PlaylistLoader(playlist);
        if (persistTask != null)
        {
            try
            {
                persistTask.save(this, filename);
                // SAVED is committed before the broadcast, so receivers that call readStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of the manager, and saves that to SharedPrefs.
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds broadcastError; the preference feeds the static is... checks, which work
        // without a service instance.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value once this returns; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Sends a Broadcast containing an error.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Null values are left out rather than put as null extras.
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * @param contextWrapper
     * @return true if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted value, which keeps its last setting after the service stops.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcast methods use broadcastManager, so they rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Honor any pending save requests.
        if (status != PlaylistStatus.SAVING)
        {
            // While saving, the loader is left to finish; otherwise a pending or running load is
            // cancelled by setting its state directly.
            if (persistTask != null
                    && (persistTask.isPending() || persistTask.isRunning()))
            {
                persistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expandTask != null
                && (expandTask.isPending() || expandTask.isRunning()))
        {
            // Expansion is cancelled whatever the status.
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     * 
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // ACTION_CANCEL is also queued here but matches no branch; its work happens in
            // onStartCommand.
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before validation, so every exit path below overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so even a playlist that loaded successfully is
                // discarded once a cancel has arrived.
                if (cancelled
                        || (persistTask != null && persistTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here the status is FRESH on success. Otherwise it is STALE, NOT_FOUND or
                // ERROR_LOADING, and that value goes out in EXTRA_STATUS.
                if (playlist != null)
                {
                    // Stick the loaded playlist in RAM and broadcast.
                    loadedPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // Yell that we weren't able to find the desired Playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Copied into a local so that changes to the static field during the build do not
                // affect this request.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                playlistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean shouldSaveAfterExpand = false;
                // An empty filename turns off saving after expansion; savePlaylist itself answers
                // a null filename with ERROR_SAVING.
                if (!"".equals(filename))
                {
                    shouldSaveAfterExpand = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                // Checked only once before building; a cancel during the build is caught by
                // expandTask.isCancelled() below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The builder reuses the old id and name, so the expanded playlist keeps
                        // the same EXTRA_PLAYLIST_ID. info, category, source and shuffle mode are assigned
                        // from the old playlist.
                        expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expandTask != null)
                        {
                            // Each of the four IDs must name a string-array resource.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandTask.info = oldPlaylist.info;
                            expandTask.category = oldPlaylist.category;
                            expandTask.source = oldPlaylist.source;
                            expandTask.shuffleMode = oldPlaylist.shuffleMode;
                            playlist = expandTask
                                    .addTracks(files,
                                       titles, 
                                       descriptions, 
                                       trackTypes)
                                       .build();
                        }
                    }
                }

                // Catches a cancel that arrived while build() was running; the built playlist is
                // then dropped.
                if (expandTask != null
                        && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    // It's done!
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the expanded playlist to the audio service.
                    AudioService.onPlaylistExpanded(
                            playlist
                            );
                    if (playlist != null)
                    {
                        // This also replaces loadedPlaylist, so the save below and later
                        // ACTION_SAVE requests use the expanded playlist.
                        broadcastExpandedPlaylist(playlist);
                    }

                    if (shouldSaveAfterExpand)
                    {
                        // Runs after the expanded broadcast on the same thread; the status moves
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Never reset in this instance, so load and expand requests it handles afterwards
                // report cancellation.
                cancelled = true;
                if (persistTask != null)
                {
                    // Cancel the task, halting any request in progress.
                    persistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param playlist
     */
    private void broadcastExpandedPlaylist(Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getLoadedPlaylist get the expanded playlist.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
