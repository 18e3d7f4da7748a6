/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording a status both in memory and in SharedPreferences.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist with a Playlist.PlaylistBuilder from string-array resources, and SAVE goes through
 * savePlaylist. A successful load or expansion is stored in the static currentPlaylist, which
 * EXPAND and SAVE read, so one of those (or setCurrentPlaylist) must come first. CANCEL is handled
 * in onStartCommand on the main thread by setting flags that the worker checks; onDestroy cancels
 * work in the same way. The static status helpers read the persisted value, so other components
 * can query it without binding.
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

public class Radio5555_PlaylistManager extends IntentService {
	
	/**
	 * Used in the static field initializers below to build the action and broadcast names; the
	 * extra keys use the separate EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app163255.Radio5555.PlaylistManager.";
	}
	
	// SharedPreferences file and key holding the persisted status
	private static final String ENTITY_NAME_FULL = "com.mivorio.dev130378.app163255.Radio5555.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// IntentService actions
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	// local broadcasts sent
	private static final String LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
	
	// Intent data keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.";
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Static, so it is shared by every instance and outlives the service within the process; it is
	 * only kept in memory and is never persisted.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it refers to whichever operation ran last;
	 * onStartCommand and onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader playlistFileHandler;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; it is never cleared within the instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio5555_PlaylistManager() {
		super("Radio5555_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio5555_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 or less makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(MAX_AGE_MILLISECS, (long)0); // force reload
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, which relies on onCreate having run before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
			
		// set the state to cancelled to interrupt any loading or expanding currently underway
		// we skip it if currently saving
		if(status != PlaylistStatus.SAVING && playlistFileHandler != null) {
			if(playlistFileHandler.isPending() || playlistFileHandler.isRunning()) {
				playlistFileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// When the extra is absent the default is 86400000 ms, which is 24 hours;
				// createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);	
				
				// load playlist
				Playlist playlist = null;
				// A null or empty filename never reaches the loader; it ends with ERROR_LOADING
				// and an error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send broadcast
					broadcastError(filename, null);
					return;
				}

				// don't send broadcasts if cancelled
				if (cancelled || 
					(this.playlistFileHandler != null && this.playlistFileHandler.isCancelled()) || 
					(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					// Cancellation is reported through ERROR_BROADCAST carrying the
					// CANCELLED_LOADING status, not through the loaded or not-loaded broadcasts.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send broadcast
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// send broadcast
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new one.
							Radio5555_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// send broadcast
						final Intent broadcast = new Intent();
						// The STATUS extra carries the reason that loadPlaylist recorded, for
						// example STALE or NOT_FOUND.
						broadcast.setAction(NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// get the current playlist
				final Playlist currentPlaylist = Radio5555_PlaylistManager.getCurrentPlaylist();
				// Expansion works only on a playlist already held in memory from an earlier load,
				// expansion or setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send broadcast
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = currentPlaylist.id;

				// expand playlist
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME); // path of file to save the expanded playlist to (if provided)
				// A null filename passes the empty-string check; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send broadcast
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before use so that a CANCEL or onDestroy on the
							// main thread can cancel it mid-expansion.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// get tracks
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy settings from the current playlist
								final Playlist.PlaylistBuilder expander = playlistExpander;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								// and combine to create a new playlist
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// don't send broadcasts if cancelled
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send broadcast
					broadcastError(null, currentPlaylistId);
				} else {
					if (playlist != null) {
						// send broadcast
						setStatus(PlaylistStatus.EXPANDED);
						// pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio5555_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// save to file
						if(shouldSave) {
							// Saving moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so SAVED_BROADCAST follows EXPANDED_BROADCAST.
							savePlaylist(playlist, filename);
						}
					} else {
						// send broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// send broadcast
						broadcastError(null, currentPlaylistId);
					}
				}

			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// A null current playlist is turned into ERROR_SAVING inside savePlaylist.
				savePlaylist(Radio5555_PlaylistManager.currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled by a call to onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// when an "cancel" intent arrives, sets the state that cancels loading or expanding
		// the thread currently loading or expanding checks this normally to find out
		// when to quit
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistFileHandler != null) {
				playlistFileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf(); // safe to call even if not currently running
		}

		// The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the playlist only when it was read without cancellation or failure and is fresh
     * enough; otherwise it returns null, and the status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFileHandler = new Playlist.PlaylistLoader();
		if (playlistFileHandler != null) {
			Playlist result = null;
			try {

				// Captured before load, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				playlistFileHandler.load(this, filename);
				// only proceed if the loader wasn't cancelled and didn't fail
				if (!playlistFileHandler.isCancelled() && !playlistFileHandler.hasFailed()) {
					// check for freshness
					long age = now - playlistFileHandler.timestamp;
					// Example: with a maximum of 86400000 and a timestamp 10 hours old, age is
					// 36000000, which is within the limit, giving FRESH. A future timestamp gives
					// a negative age and is STALE unless the maximum is 0 or less.
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistFileHandler.getPlaylist(this);
						// update status
						setStatus(PlaylistStatus.FRESH);
						// set playlist on the service
						AudioService.onPlaylistLoaded(result);					
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else if (playlistFileHandler.hasFailed()) {
					// A cancelled loader that did not fail leaves the status at LOADING;
					// onHandleIntent then detects the cancellation and sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Validates its inputs, wraps the playlist in a new loader that replaces playlistFileHandler,
	 * and writes the file, broadcasting either SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send broadcast
			broadcastError(filename, null);
			return;			
		}
		
		// Once the status is SAVING, onDestroy leaves this loader alone, so a save already in
		// progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
    	
    	playlistFileHandler = new Playlist.PlaylistLoader(playlist);
    	if(playlistFileHandler != null) {
    		try {
				playlistFileHandler.save(this, filename);
				
				// update status
				setStatus(PlaylistStatus.SAVED);
				// send broadcast
				final Intent broadcast = new Intent();
				broadcast.setAction(SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				// send broadcast
				broadcastError(filename, null);	
			}
    	}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component reads the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// persist
		SharedPreferences entityValues = getSharedPreferences(ENTITY_NAME_FULL, Context.MODE_PRIVATE);
		if (entityValues != null) {
			SharedPreferences.Editor entityValuesEditor = entityValues.edit();
			if (entityValuesEditor != null) {
				entityValuesEditor.putString(STATUS_KEY, status.name());
				entityValuesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current status, so callers set the status before calling this;
	 * null arguments are simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if(filename != null) broadcast.putExtra(FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value, so it still reflects the last recorded state after the service is
	 * destroyed; it returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences entityValues = context.getSharedPreferences(ENTITY_NAME_FULL, Context.MODE_PRIVATE);
		if (entityValues != null && entityValues.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(entityValues.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Changes neither the in-memory status nor the persisted status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    	// don't persist
    }
}
