/*
 * Runs playlist work on the IntentService worker thread, driven by intents: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, saving it to a
 * file, and cancelling. Each step writes a PlaylistStatus name to private SharedPreferences, which
 * the static readStatus helpers let other components query, and reports its result as a local
 * broadcast carrying filename, playlist id or status. The latest loaded or expanded playlist is
 * kept in a static field read through getCurrentPlaylist. A cancel request is caught in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the live loader or
 * expander; onHandleIntent checks these after its work returns.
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

public class Radio47164_PlaylistManager extends IntentService {

	/**
	 * Action strings matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";

	/**
	 * Preference file holding the status under PREF_STATUS as the enum constant's name.
	 */
	static private final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because these are assigned on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; broadcastError reads it for EXTRA_STATUS, so it must
	 * be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is visible to callers of
	 * getCurrentPlaylist between intents.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ctx, Radio47164_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio47164_PlaylistManager() {
		super("Radio47164_PlaylistManager");
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename the name of the file with the playlist definition.
	 * @param maxAge how old (in millisec) the playlist definition may be (creation date of the playlist).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Despite the name this is milliseconds since the epoch, read before loading so
				// load time doesn't add to the age.
				long nowSecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null with the status unchanged; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long secs = nowSecs - loader.timestamp; // how old the playlist definition (creation date of the playlist) is. 
				// Example: maxAge 86,400,000 (one day) and a timestamp 25 hours old gives
				// 90,000,000 > maxAge, so STALE; a timestamp in the future (negative age) is also
				// stale, and maxAge 0 or less accepts any age.
				if ((maxAge > 0L) && ((secs < 0L) || (secs > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sets the current playlist and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, with NOT_FOUND or ERROR_LOADING; the method then
			// returns null.
			setStatus(status);
		}		
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                prefsEditor.commit();
            }
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String savedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				pStatus = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return pStatus;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = readStatus(ctx);
		return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = readStatus(ctx);
		return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Common prefix of the action, broadcast and preference names; the extra keys use a shorter
	 * prefix without the class segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev130378.app163255.Radio47164.PlaylistManager."; 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled, but not while saving, since savePlaylist
		// reuses this field for the save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancelled
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			Playlist playlist = null;
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {	
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}	
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist set by an earlier load or expand; without one it
			// fails at once.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistID = playlist.id;
			// Callers must supply all four ids: getStringArray with the default 0 finds no
			// resource and throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saving may still be requested; savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Id and title come through the constructor; source, shuffle, repeat and
						// player state are copied so the expanded playlist keeps the original's
						// settings.
						Playlist.PlaylistBuilder builder = expander;
						builder.source = playlist.source;
						builder.shuffleMode = playlist.shuffleMode;
						builder.repeatMode = playlist.repeatMode;
						builder.playerState = playlist.playerState;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}	
				}	
			}
			// Checked after building, since a cancel from onStartCommand can arrive while tracks
			// are added.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}	
				// Saving runs in this same intent, so the status moves EXPANDED, SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);	
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}	
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or empty filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so onDestroy sees status SAVING and leaves it running,
			// while a cancel in onStartCommand still marks it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null; the status is always included.
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this flag and the cancel calls reach work
        // already running on the worker thread; nothing in this file resets the flag, so it stays
        // true for this instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
	        // Stopping leads to onDestroy, which also cancels any pending loader or expander.
	        stopSelf();
        }    
        return super.onStartCommand(intent, flags, startId);
    }
}
