/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it. Each request is handled in turn on the IntentService worker thread, and
 * each result goes out as a local broadcast. Every step writes its status to a volatile field and
 * to private SharedPreferences, so the static helpers can report progress without a service
 * instance. The static currentPlaylist is shared across requests: load and expand replace it,
 * expand reads it, and save writes it out. Cancel is caught in onStartCommand, which flags the
 * loader and expander that the worker checks once they return.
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

public class Radio5558_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.broadcast.ERROR";

  /**
   * The extras use a prefix without "Radio5558.", so getActionPrefix matches the actions and
   * broadcasts but not these keys.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";

  /**
   * The value stored under this key is always a PlaylistStatus name written by setStatus, which
   * getStatus parses back with valueOf.
   */
  private static final String PREFS_STATUS = "STATUS";

  private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager";

  /**
   * Static, so the playlist outlives each IntentService instance, which is destroyed once its
   * queue is empty.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster = null;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the UI thread in onStartCommand and read on the worker thread, and never reset within
   * this instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so a cancel arriving on the UI thread can reach the job that is running.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;

  public Radio5558_PlaylistManager() {
    super("Radio5558_PlaylistManager");
  }

  static Intent createLoadIntent(final Context ctx, final String fileName) {
    final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, ctx, Radio5558_PlaylistManager.class);
    loadPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 means no age limit in loadPlaylist; an intent without this extra gets a
    // one-day default in onHandleIntent.
    loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadPlaylistIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, failed, cancelled or too old, and the
   * status records which. If open leaves the loader cancelled, the status set by the caller is
   * left as it is.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    Playlist loadedPlaylist = null;
    // Stored in the field before load runs, so a cancel from onStartCommand can mark this loader
    // while it reads.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the age is measured from the start of the read.
        final long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so the
          // status becomes STALE and null is returned. A timestamp in the future gives a negative
          // age, which is also stale unless maxAge is 0 or less.
          final long age = now - loader.timestamp;
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, but currentPlaylist is only replaced later in
            // onHandleIntent, and only if no cancel was seen.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Reads the same fixed preferences file from any ContextWrapper, so other components can check
   * progress. Returns UNKNOWN when no status was ever stored.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
      final String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  }

  /**
   * This prefix is shared by every ACTION_ and BROADCAST_ constant.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev130378.app163255.Radio5558.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist without changing the status or sending a broadcast.
   */
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Radio5558_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  private void savePlaylist(final Playlist playlist, final String fileName) {

    // A null playlist, or a null or empty file name, skips the save and falls through to
    // ERROR_SAVING and an error broadcast.
    if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist. onDestroy does not mark it
      // cancelled while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        // The status is set before the broadcast, so a receiver calling getStatus already sees
        // SAVED.
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // Only reached on error; a successful save returns above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so every status is stored before the broadcast that follows it in
   * each path.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends whatever status is current, so callers must set the status first. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(final String fileName, final String playlistId) {

    // Notify the Activity or Service of the error (or cancellation).
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading, because an expand replaces the current playlist.
   */
  static boolean isLoading(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as saving, because an expand may be followed by a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // IntentService calls onCreate before any onHandleIntent, so broadcaster is set before any
    // result is sent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader doing a save is left alone. An expander is cancelled in any status.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null)
      && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the default is one day in milliseconds; createLoadIntent passes 0 for no
        // limit.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((fileName != null) && !"".equals(fileName)) {

          final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // The cancel check comes first, so a playlist that did load is dropped if a cancel
          // arrived while it was loading.
          if (cancelled
            || ((loader != null) && loader.isCancelled())
            || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist changes only on a successful, uncancelled load.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
            // receivers can tell why nothing loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a local copy, so a later change to the static field does not affect this expand.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {

          final String playlistId = playlistToExpand.id;
          // A missing extra gives id 0, which is not a valid resource, so getStringArray below
          // throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes the empty check; if saving is requested, savePlaylist then
          // rejects it and reports ERROR_SAVING.
          final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          // A cancel seen before any work starts returns at once, without creating an expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {
            if (playlistToExpand != null) {
              final Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                if (expander != null) {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  // Copies the source's kind, modes and player state so the expanded playlist
                  // keeps them.
                  final Playlist.PlaylistBuilder builder = expander;
                  builder.source = playlistToExpand.source;
                  builder.shuffleMode = playlistToExpand.shuffleMode;
                  builder.repeatMode = playlistToExpand.repeatMode;
                  builder.playerState = playlistToExpand.playerState;
                  expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                    .build();
                }
              }
            }
          }
          // Checked after build returns, so a cancel during the build drops its result.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {

              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist id in the broadcast is the expanded one, which is built from the
              // source's id.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // After the expanded broadcast, the status moves on from EXPANDED to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There is no current playlist to expand, so the error carries neither a file name nor
          // an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or file name ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * A cancel must be handled here because onHandleIntent runs intents one after another, so a
   * queued cancel would only run after the current job finished.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    // This is always run on the UI thread.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // Marking the loader cancelled lets onHandleIntent's isCancelled check report
          // CANCELLED_LOADING.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which again cancels any expander still pending or running.
        stopSelf();
      }
    }
    // The cancel intent still goes to super and is queued, but onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
