/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from resource string arrays, and saving it to a file. Requests arrive as
 * Intents and are handled one at a time in onHandleIntent. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can query progress through the
 * static getStatus helpers. Results go out as local broadcasts, and a loaded or expanded playlist
 * is kept in a static field shared with getCurrentPlaylist and setCurrentPlaylist. Cancel requests
 * are caught in onStartCommand on the main thread, where they can flag the loader and builder the
 * worker is using.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio243287_PlaylistManager extends IntentService {

    
    /**
     * Broadcasts go through LocalBroadcastManager, so receivers must register in the same process;
     * getActionPrefix is a static method so it can be called while these static fields are
     * initialized.
     */
    private static final String 
        BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Request actions are package-private, so only classes in this package can build requests, for
     * example through createLoadIntent.
     */
    static final String 
        ACTION_LOAD = getActionPrefix() + "action.LOAD",
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
        ACTION_SAVE = getActionPrefix() + "action.SAVE",
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * These keys serve both incoming requests and outgoing broadcasts; EXTRA_STATUS always carries
     * a PlaylistStatus name() string.
     */
    public static final String
        EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";

    /**
     * setStatus writes the last status name to this preferences file and key, and getStatus reads
     * it back.
     */
    private static final String
        PREFS = "com.mivorio.dev130378.app163255.Radio243287.PlaylistManager",
        PREF_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing here clears it, so once set it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status: broadcastError and the not-loaded broadcast send its
     * name, and onDestroy checks it so that a save can finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The jobs currently in use, published so the main-thread cancel paths in onStartCommand and
     * onDestroy can reach them; savePlaylist replaces loader with one that writes the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Static, so the playlist outlives each service instance; expand and save act on it, and each
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio243287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike a request with no
        // such extra, which onHandleIntent defaults to 86400000 ms (one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On a
     * cancelled load the status stays as the caller set it. AudioService is told only about a
     * fresh playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
            
        loader = new Playlist.PlaylistLoader();
            
        if (loader != null) {
                
            try {

                // The time is taken before reading the file, so the time spent loading does not
                // add to the cache age.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename);
            
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    
                    // Example: with a timestamp 3600000 ms before now and a max age of 86400000,
                    // the age is 3600000 and within the limit, so the playlist counts as FRESH; a
                    // timestamp later than now gives a negative age and counts as STALE.
                    final long cacheAge = now - loader.timestamp;
                    
                    // Older than the allowed age (or dated in the future)...
                    if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
                    
                        setStatus(PlaylistStatus.STALE);
                        
                    }
                    else {
                        
                        playlist = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                        
                    }
                    
                }
                else if (loader.hasFailed()) {
                    // A failed loader maps to ERROR_LOADING, but a cancelled one falls through
                    // with no status change, and onHandleIntent then reports it as
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (final FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; in the other order a missing file would be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }

        return playlist;

    }
    
    /**
     * Reads the persisted status, so any component with a Context can ask for it without the
     * service running; returns UNKNOWN until setStatus has stored a value.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (prefs != null) {
        
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        }
        
        return status;
            
    }
    
    public static String getActionPrefix() {
        
        return "com.mivorio.dev130378.app163255.Radio243287.PlaylistManager.";
        
    }

    static void setCurrentPlaylist(Playlist playlist) {
        
        currentPlaylist = playlist;
        
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. SAVING is set first so that onDestroy leaves the loader alone during
     * the write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            
            // A loader wrapping the playlist does the write, and storing it in the field makes it
            // reachable from the cancel paths.
            this.loader = new Playlist.PlaylistLoader(playlist);
            
            if (this.loader == null) {
                
                return;
                
            }
            
            try {
                
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                /* Broadcast "Save Completed" */
                
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list
                // that category to match; the same holds for every broadcast sent here.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
                
                return;
            
            }
            catch (final IOException e) {
                
                e.printStackTrace();
                
            }
        
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }
    
    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously,
     * so a later getStatus from another component sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                
                editor.putString(PREF_STATUS, status.name());
                
                editor.commit();
                
            }
            
        }
        
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as the error detail, so each caller sets the specific error
        // status before calling; the filename and id are attached only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
        
    }
    
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
        
    }

    static boolean isExpanding(final ContextWrapper context) {
        
        return PlaylistStatus.EXPANDING == Radio243287_PlaylistManager.getStatus(context);
        
    }

    /**
     * Like the other helpers here, this reads the persisted status rather than the field, so it
     * works from any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        
        final PlaylistStatus status = Radio243287_PlaylistManager.getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
        
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        
        final PlaylistStatus status = Radio243287_PlaylistManager.getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
        
    }
    
    public Radio243287_PlaylistManager() {
        
        // IntentService uses this name for its worker thread.
        super("Radio243287_PlaylistManager");
        
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
    }
    
    @Override
    public void onDestroy() {
        
        // If was in the process of saving the playlist then we want to
        // allow it to complete...
        if (PlaylistStatus.SAVING != status) {
            
            // Stop anything that may be running along these lines...
            if (loader != null && 
                    (
                            loader.isRunning() ||
                            loader.isPending()
                    )
                ) {

                // Setting the state field marks the loader cancelled, and the worker sees this
                // through isCancelled once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            }
            
        }
        
        // Unlike the loader, the builder is cancelled whatever the status, even while a save is
        // under way.
        if (builder != null && 
                (
                        builder.isRunning() || 
                        builder.isPending()
                )
            ) {
            
            builder.cancel();
            
        }
        
        super.onDestroy();
        
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        // Keep a note when cancelled...
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            
            cancelled = true;
            
            // Stop anything that may be running along these lines...
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // stopSelf ends the service, and onDestroy then cancels whatever jobs are still
            // pending or running.
            stopSelf();
            
        }
        
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
        
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A request without this extra gets a one-day limit; createLoadIntent sends 0 to
                // turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                    
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
                // Cancelled by the user, or the loader or builder was cancelled...
                if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (builder != null && builder.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    
                } else if (playlist != null) {
                
                    /* Got the playlist, send a broadcast notification... */
                    
                    if (playlist != null) {

                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is updated before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(bintent);
                        
                    }
                    
                }
                else {
                
                    final Intent frintent = new Intent();
                    frintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    frintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell the reasons apart.
                    frintent.putExtra(EXTRA_STATUS, status.name());
                    frintent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(frintent);
                    
                }
                
            } // End of Load...
                    
            // Expand...
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot
                // change the source during the build.
                final Playlist fromPlaylist = currentPlaylist;
                
                final String playlistId;
                
                if (fromPlaylist == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                
                }
                
                playlistId = fromPlaylist.id;
                
                // All four resource ids must name string arrays: a missing extra defaults to 0,
                // which getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save after expanding needs the flag and a non-empty filename; a null filename
                // passes this check, but savePlaylist then reports ERROR_SAVING.
                final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                
                // The cancel flag is checked once, before building; a cancel that arrives during
                // the build is seen through builder.isCancelled below.
                if (!cancelled) {

                    if (fromPlaylist != null) {
                        
                        final Resources resources = getResources();

                        if (resources != null) {
                            
                            // The builder keeps the source playlist's id and title, so the
                            // expanded playlist takes its place under the same id.
                            this.builder = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
                            
                            if (builder != null) {
                                
                                final String[] mediaFiles = resources.getStringArray(filesResId);
                                final String[] mediaTitles = resources.getStringArray(titlesResId);
                                final String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] mediaTrackTypes = resources.getStringArray(trackTypesResId);

                                // Carry over the station details of the current playlist...
                                builder.author = fromPlaylist.author; 
                                builder.category = fromPlaylist.category; 
                                builder.imageUrl = fromPlaylist.imageUrl; 
                                builder.info = fromPlaylist.info; 

                                // Build the expanded playlist from the resource arrays...
                                playlist = (builder
                                                .addTracks(
                                                        mediaFiles,
                                                        mediaTitles,
                                                        mediaDescriptions,
                                                        mediaTrackTypes
                                             ))
                                             .build();
                                
                            }
                            
                        }
                        
                    }
                    
                }
                else {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                    
                }

                if (builder != null && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    
                    // The status and AudioService are updated before the broadcast, so receivers
                    // see EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);
                                        
                    /* Broadcast "Playlist Expanded" with the new Playlist */
                    if (playlist != null) {

                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(bintent);
                        
                    }
                    
                    // The save runs after the expanded broadcast, so listeners see EXPANDED before
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        
                        // Save the Playlist
                        savePlaylist(playlist, filename);
                        
                    }
                    
                } else {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    
                }
                
            } // End of Expand...
            
            // Save the Playlist to the specified filename in "app" storage...
            else if (ACTION_SAVE.equals(action)) {
                
                // Saves whatever the shared static playlist holds at this moment; savePlaylist
                // reports a null playlist or a bad filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
                
            }
            
            // Cancel is handled by "onStartCommand"
            else if (ACTION_CANCEL.equals(action)) {
                
            }
            
        }
        
    }
    
}
