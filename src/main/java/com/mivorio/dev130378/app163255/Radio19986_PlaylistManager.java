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
 * An IntentService subclass for loading, expanding and saving playlists. The IntentService will automatically
 * run on a worker thread and stop itself when it is out of work.
 * <p/>
 * NOT IN THE MAIN THREAD: You must not interact with UI elements from here.
 */
public class Radio19986_PlaylistManager extends IntentService {

    /** Constants */
    private final static String PACKAGE_NAME = "com.mivorio.dev130378.app163255";
    // prefix shared by actions and broadcasts
    private static final String SERVICE_PREFIX = PACKAGE_NAME + ".Radio19986.PlaylistManager.";
    // Preferences
    private static final String PREFS_FILE_PLAYLIST_MGR = PACKAGE_NAME + ".Radio19986.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    // Actions
    private static final String ACTION_PREFIX = SERVICE_PREFIX + "action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager" + ".extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Broadcasts
    public static final String BROADCAST_PREFIX = SERVICE_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Global variables */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance; the IntentService stops itself
     * when out of work, so an instance field would be lost between requests.
     */
    private static Playlist currentPlaylist; // playlist that is being expanded, or has been loaded or saved

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. It is never reset, so later LOAD or EXPAND intents handled by this
     * instance also report cancelled.
     */
    private volatile boolean cancelled; // true if cancel request received

    /**
     * Written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so a CANCEL handled in onStartCommand or onDestroy can reach the job running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Static "factory" method to return correctly-constructed Intent for requesting a playlist load
     *
     * @param context  any Context
     * @param filename filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component plus action: the intent targets this class, and onHandleIntent
        // dispatches on the action string.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio19986_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the staleness check, so this load always uses the file whatever its age;
        // without the extra, onHandleIntent falls back to the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio19986_PlaylistManager() {
        super("Radio19986_PlaylistManager");
    }

    /**
     * Load a Playlist from a file
     * Note: must be called from a background thread!
     *
     * @param filename       filename to load
     * @param maxAgeMillisec if >0, the loaded file is only used if its age is within maxAgeMillisec; otherwise it is always used
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null)
            return null;

        Playlist p = null;
        try {
            // Taken before the load, so the age is measured from when the request began rather
            // than after the I/O.
            long current = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // On failure ERROR_LOADING is set; on cancel null is returned without a status change,
            // and onHandleIntent checks for cancellation itself afterwards.
            if (this.playlistFile.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) // cancelled?
                return p;
            // is the file we just loaded considered "stale"?
            long ageMillisec = current - this.playlistFile.timestamp;
            // A negative age means the file's timestamp is in the future, which also counts as
            // stale. With maxAge 86,400,000 (24h), a file saved 25 hours earlier has age
            // 90,000,000, so it is STALE and null is returned.
            if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) { // file stale!
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            // file loaded and is fresh, so build the playlist from it
            p = this.playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The new playlist goes to AudioService before the caller broadcasts it.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from a read error, and is not logged.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Read last-saved status from shared prefs, or return UNKNOWN if no long-term status exists.
     */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * @return String prefix shared by this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        return SERVICE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save Playlist to a file
     * Note: must be called from a background thread!
     *
     * @param playlist source playlist
     * @param filename filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no filename this reports ERROR_SAVING; a null filename is left out
        // of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // save Playlist to file
        setStatus(PlaylistStatus.SAVING);
        // The same loader type writes the file. Holding it in playlistFile while status is SAVING
        // lets onDestroy leave the write alone.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null)
            return;
        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save status to preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, newStatus.name());
                // The status is on disk before any broadcast that follows, so a receiver calling
                // readStatus sees it.
                editor.commit(); // written synchronously
            }
        }
    }

    /**
     * @param filename   filename or null (will be included in Intent EXTRA if non-null)
     * @param playlistId playlistID or null (will be included in Intent EXTRA if non-null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status must be set before this is called, since the broadcast carries the current status
        // name.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /** Getters and Setters */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper con) {
        return readStatus(con) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper con) {
        PlaylistStatus s = readStatus(con);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand rebuilds the
        // playlist and may end in a save.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper con) {
        PlaylistStatus s = readStatus(con);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /** Overrides */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every handler and broadcastError use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Pending or running loads are marked cancelled, but a loader doing a save is left to finish.
     */
    @Override
    public void onDestroy() {
        // cancel the file loader, unless in middle of saving playlist to file
        if (this.status != PlaylistStatus.SAVING
                && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        // Actions run one at a time on the worker thread in arrival order. CANCEL is the exception
        // and takes effect in onStartCommand.
        if (ACTION_LOAD.equals(action)) {
            // (RE)load playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent;
            // createLoadIntent always passes 0.
            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default 24hrs
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisec);
            // Checked after loadPlaylist returns because a CANCEL can set these flags from the
            // main thread while the load runs.
            if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) { // load cancelled?
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) { // load succeeded, so update UI
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success; a failed or stale load keeps the
                    // previous one.
                    currentPlaylist = newPlaylist; // load succeeded, so update current playlist
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else { // file couldn't be loaded or is stale
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE apart from NOT_FOUND and ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // expand current playlist -- must be partial so that it can be expanded
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Expansion works on currentPlaylist, so it must already be set by a LOAD or
            // setCurrentPlaylist; null is an error.
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = partialPlaylist.id;
            // The resource ids default to 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four extras are required.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the save even when the flag is set; a null one passes
            // this test and is rejected later by savePlaylist.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (this.cancelled) { // load cancelled?
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, partialPlaylist.id);
                return;
            } else if (partialPlaylist != null) {
                // re-expand Playlist using info we're passed
                Resources res = getResources();
                if (res != null) {
                    this.playlistExpander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                    if (this.playlistExpander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        // The other fields come from the partial playlist so the expanded one
                        // keeps them; only the tracks come from resources.
                        this.playlistExpander.info = partialPlaylist.info;
                        this.playlistExpander.description = partialPlaylist.description;
                        this.playlistExpander.author = partialPlaylist.author;
                        this.playlistExpander.category = partialPlaylist.category;
                        newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build because onStartCommand can cancel the builder during expansion.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) { // load cancelled?
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            if (newPlaylist != null) { // expansion succeeded
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) { // load succeeded, so update UI
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist; // expansion succeeded, so update current playlist
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save follows the EXPANDED broadcast, so status moves on to SAVING and then
                // SAVED or ERROR_SAVING, with a second broadcast.
                if (saveAfterExpanding) { // save Playlist to file, using filename passed to service
                    savePlaylist(newPlaylist, filename);
                }
            } else { // expansion failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save current Playlist
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    // called whenever startService(intent) is called
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle CANCEL action immediately
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            // Leads to onDestroy, which also cancels any loader or builder that is still pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
