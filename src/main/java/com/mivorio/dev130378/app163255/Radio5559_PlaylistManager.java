/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to both the
 * status field and a private preference file, so the static readStatus and is* helpers can query
 * progress from any Context. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, and a later expand or save acts on whatever it holds when that intent is
 * handled. Cancel intents are caught in onStartCommand on the main thread, so they reach the
 * loader or expander while queued work is still running.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio5559_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio5559.PlaylistManager.";

    /**
     * An intent action for loading a playlist. Specify a filename for the playlist to load.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An broadcast action sent once a playlist has been loaded or after a failure to load one.
     */
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancel, with EXTRA_STATUS telling NOT_FOUND,
     * STALE and ERROR_LOADING apart.
     */
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action for expanding the current playlist. The playlist is expanded based on data
     * found in string array resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Broadcast action sent after the current playlist has been expanded.
     */
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action for saving a playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Intent action to cancel loading or expansion of a playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS, plus the filename or playlist id when the caller knows
     * them.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX, so senders must use these
     * constants rather than compose keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * This preference file holds one key, PREF_STATUS, whose value is a PlaylistStatus constant
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio5559.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * The operation in progress is kept here so that cancel and onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Radio5559_PlaylistManager() {
        super("Radio5559_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio5559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. Each of these except cancel
     * records its own status first.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the file's age is measured from the start of
            // the load and excludes how long it took.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
            // maxAge and the result is STALE; a future timestamp (negative age) is also STALE.
            long age = now - loader.timestamp;
            if ((maxAge > 0)
                    && ((age < 0) || (age > maxAge))) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        // These helpers read the stored status rather than the field, so they work without a
        // running service and report the last value written.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoading = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            isLoading = true;
        }

        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSaving = false;

        // EXPANDING counts as saving because an expand can end with savePlaylist.
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {
            isSaving = true;
        }

        return isSaving;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This lets other code supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Bad input skips SAVING and goes straight to ERROR_SAVING.
        if ((playlist == null)
                || (fileName == null) || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is stored before writing so that onDestroy leaves this loader running.
        updateStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, and commit writes synchronously
        // so a readStatus right after sees the new value.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call updateStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast goes through it, so they stay
        // within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, ahead of the queue, so a cancel
        // acts on the work already running; the intent is still queued and ignored later in
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state directly, while the expander is
                    // cancelled through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so the file write can finish; a loader that is
        // loading is cancelled only while pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so even bad input briefly passes
            // through LOADING.
            updateStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 86400000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((fileName == null) || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);

            // The cancel check comes first, so a cancel wins even if loadPlaylist already stored
            // FRESH and notified AudioService.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful, uncancelled load replaces currentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Here loadPlaylist returned null without a cancel, so status still holds the
                // reason it recorded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the current playlist, whichever load or setCurrentPlaylist last
            // stored it.
            Playlist playlist = Radio5559_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;

            // All four string array ids must be supplied; missing extras default to 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A save needs the flag and a non-empty filename; a null filename passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // The id is kept so that the error broadcasts below can name the playlist.
            String playlistId = playlist.id;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the current playlist's id and title, copies its
                    // author, info, description and image URL, and then takes the four arrays
                    // together through addTracks.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] fileUrls = resources.getStringArray(filesResId);
                        String[] fileTitles = resources.getStringArray(titlesResId);
                        String[] fileDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.info = playlist.info;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expanded = expander.addTracks(fileUrls, fileTitles, fileDescriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked after building, so a cancelled expand never replaces
            // currentPlaylist.
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast and before currentPlaylist changes.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED first and
            // then SAVED or an error.
            if (saveAfterExpanding) {
                savePlaylist(expanded, saveFileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // The playlist is taken when the intent is handled, so a save queued after an expand
            // writes the expanded playlist.
            final Playlist playlist = Radio5559_PlaylistManager.currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

}
