/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each request moves a shared status
 * through PlaylistStatus values, kept both in a volatile field and in private SharedPreferences so
 * the static helpers can read it from any ContextWrapper. LOAD reads a file and, if fresh, makes
 * it the static current playlist. EXPAND builds a fuller playlist from that current one plus
 * string-array resources and can chain into a save, while SAVE writes the current playlist. A
 * CANCEL intent is handled in onStartCommand on the main thread, flagging the service and the
 * active loader or builder, and the worker checks these flags after its work.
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

/**
 * Extends {@link IntentService}. This class tracks "status", and provides an
 * API for loading, saving and expanding playlists.
 *
 * Note:<br>
 * Because "Expanding" and "Saving" are done on "Playlist" objects loaded or
 * brought into existence using "Loading", this API, and calls to it form a
 * commandChain that looks like: <br>
 * ....(Load)^x-(Expand)-(Save)^x<br>
 * or <br>
 * ...(Expand)-(Save)^x<br>
 *
 */

public class Radio92007_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to setStatus, mirrored in SharedPreferences; volatile because the worker
     * thread writes it while main-thread callbacks such as onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current LOAD or SAVE request, read by onDestroy and onStartCommand so they can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers check it after
     * their work.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared between requests: LOAD and EXPAND set it, and EXPAND and SAVE read it; being
     * static it is not tied to one service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the current playlist.
     *
     * @return The current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR; the extra keys are separate fixed strings, so senders and receivers must
     * use these literals exactly.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app163255.Radio92007.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent aimed at this service; it only runs once it is started as a
     * service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio92007_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 switches off the freshness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the LOAD handler would apply its one-day default.
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Sends broadcast.ERROR with the current status name, so receivers learn which stage failed;
     * callers set the status first, and filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // status must be present
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a playlist to filename and ends with SAVED plus broadcast.PLAYLIST_SAVED, or
     * ERROR_SAVING plus broadcast.ERROR; a null playlist or a null or empty filename is rejected
     * before the status becomes SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException e = null;

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the field loader with one wrapping this playlist, so a CANCEL arriving during
        // the save acts on this object.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // now broadcast "saved"
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e1) {
            e = e1;
            e.printStackTrace();
        }
        // Reached only when save threw an IOException, in which case the SAVED status and
        // broadcast were skipped.
        if (e != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when it is FRESH; otherwise returns null. NOT_FOUND, ERROR_LOADING
     * and STALE are written to the status, ERROR_LOADING also on loader failure. On loader cancel
     * the status is left unchanged, normally still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // This local shadows the field; it carries the exception outcome to the single setStatus
        // call below.
        PlaylistStatus status = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age compares the file timestamp with the request
                // start rather than with the end of a slow load.
                long localtime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long fileTime = playlistLoader.timestamp; // in UTC milliseconds
                // Worked age: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                // earlier has age 90,000,000 and is STALE; a timestamp in the future gives a
                // negative age and is STALE too.
                long age = localtime - fileTime;

                // A max age of 0 or below disables the check, which createLoadIntent relies on.
                if ((maxAgeMillis > 0)
                        && (age < 0
                        || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only a fresh playlist is built and handed to AudioService, and this happens
                // before the caller's cancel check.
                Playlist playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return null;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio92007_PlaylistManager() {
        // IntentService names its worker thread with this string; the class's simple name is used.
        super(Radio92007_PlaylistManager.class.getSimpleName());
    }

    /**
     * The static status checks read the persisted value, so any component with a ContextWrapper
     * can ask without holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    // return false if nothing is there...
    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns UNKNOWN when the STATUS key is absent; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            String statusStr = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * Updates the field and the STATUS preference together; commit writes synchronously, so a
     * readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        SharedPreferences sharedPreferences;
        status = newStatus;
        sharedPreferences = getSharedPreferences("com.mivorio.dev130378.app163255.Radio92007.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED by setting its state directly, except
        // while SAVING so a save in progress is left alone; an active expander is cancelled in
        // every status.
        if (status != PlaylistStatus.SAVING
                && (playlistLoader != null)
                && ((playlistLoader.isPending())
                || (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
                && ((playlistExpander.isPending())
                || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //////////////////////////////////////////////////////////////////////////////////
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is written before validation so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAge);


                // Cancellation overrides any load result, even a fresh playlist; any of the three
                // signals counts, including an expander kept from an earlier EXPAND request.
                if (this.cancelled
                        || ((playlistLoader != null)
                        && playlistLoader.isCancelled())
                        || ((playlistExpander != null)
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the field status left by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                }

                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // make the loaded playlist current before announcing it
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
                    // The id lets receivers match the broadcast against getCurrentPlaylist.
                    localIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            }
            //////////////////////////////////////////////////////////////////////////////////////
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is set first so isExpanding and isSavingOrExpanding report true during
                // the build.
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                boolean saveAfterExpanding = false;

                Playlist playlist = null;
                // EXPAND works on whatever setCurrentPlaylist last stored; with none it fails at
                // once with ERROR_EXPANDING and an error that carries neither filename nor id.
                Playlist sourcePlaylist = Radio92007_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured here so later error broadcasts can name the playlist even when the
                // build yields nothing.
                String playlistId = sourcePlaylist.id;

                // Each resource id defaults to 0 when its extra is absent; the four ids pick the
                // string arrays that supply the new tracks.
                int filesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                        0);

                int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
                // A save follows only when SAVE_AFTER_EXPANDING is true and filename is not the
                // empty string; a null filename passes this test, and savePlaylist then ends in
                // ERROR_SAVING.
                if (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                // We can recognize when expanding is cancelled explicitly by
                // setting this.cancelled = true
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // The builder starts from the source's id and title, and the lines below
                        // copy its other metadata, so the expanded playlist keeps the same
                        // identity.
                        this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.author = sourcePlaylist.author;
                            this.playlistExpander.album = sourcePlaylist.album;
                            this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            this.playlistExpander.category = sourcePlaylist.category;

                            // Build the expanded playlist from the resource arrays.
                            playlist = this.playlistExpander
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during the build wins over its result, even when a playlist was
                // produced.
                if ((this.playlistExpander != null)
                        && (this.playlistExpander.isCancelled())) {
                    // Expanding was cancelled by
                    // playlistExpander.cancel()
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which only becomes current below.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the result: make it available...
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // make the expanded playlist current before announcing it
                setCurrentPlaylist(playlist);
                localIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(localIntent);

                // The save runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before the status moves on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                return;
            }

            //////////////////////////////////////////////////////////////////////////
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is shown at once; savePlaylist sets it again, or replaces it with
                // ERROR_SAVING for bad input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio92007_PlaylistManager.getCurrentPlaylist();
                String filename = null;
                filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
                return;
            }

            ////////////////////////////////////////////////////////////////////
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Intents reach onHandleIntent one by one on the worker, so a CANCEL handled there would wait
     * behind the running request; here it acts immediately on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued like any other, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }


}
