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
 * Loads, expands and saves playlists using an IntentService
 * 
 * The Intent service handles the requests one at a time on a background thread
 * The results are sent out as local broadcasts, and the status of the 
 *  last operation is kept in the shared preferences
 */
public class Radio5564_PlaylistManager extends IntentService {

	/** The current playlist */
	private static Playlist currentPlaylist;
	/** Facility to load playlists as Java objects */
	private volatile Playlist.PlaylistLoader loader;
	/** The status of the last playlist operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Facility to expand the current playlist with the tracks from the resources */
	private volatile Playlist.PlaylistBuilder expander;
	/** Set if this service has been told to cancel what it's doing */
	private volatile boolean cancelled;
	/** Sends the results as local broadcasts */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Constructor
	 */
	public Radio5564_PlaylistManager() {
		// The name given to the superclass labels the single worker thread that runs
		// onHandleIntent, so requests are handled one after another.
		super("Radio5564_PlaylistManager");
	}

	/**
	 * Request to load a file that represents a play list
	 * @param ctx
	 * @param filename
	 * @return Intent to be handled later
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.LOAD", null, ctx, Radio5564_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads requested through
		// this intent are never reported as STALE.
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load a play list from a file
	 * @param filename
	 * @param maxAgeMillis - max age in milliseconds before the playlist is considered stale or expired
	 * @return Playlist or null if any errors occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled, the status stays as the caller last set it and null
				// is returned; a failure without throwing sets ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Loaded ok
					long age;
					age = now - loader.timestamp;
					// With a max age of 86400000 ms and a file saved one hour ago, age is 3600000
					// and the playlist is fresh. A timestamp in the future gives a negative age
					// and also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // Check if it's too old
						// The file is Stale 
						//  (it's older than the max age, or it's a newer than the max age - 
						//    which means the system clock has been put back in time).
						setStatus(PlaylistStatus.STALE);
						// A stale playlist is neither returned nor handed to the AudioService. The
						// caller then broadcasts PLAYLIST_NOT_LOADED with status STALE.
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the Audio Service
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException FoF) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException IOx) {
				IOx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Read the playlist status stored in shared preferences
	 * @param ctx
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences pref = ctx.getSharedPreferences("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) {
			// A stored string that is not the name of a PlaylistStatus constant makes valueOf
			// throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Convenience identifier string for prefixing actions and broadcasts
	 * @return string
	 */
	public static String getActionPrefix() {
		// Broadcast actions are this prefix plus "broadcast.<NAME>". Receivers must register the
		// same full string.
		return "com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.";
	}

	/**
	 * Set the current play list
	 * @param p
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Save the given playlist to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so a CANCEL that arrives now marks the saving
				// loader. onDestroy leaves it alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
			
				// Add data
				intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
			
				// Broadcast Intent
				broadcaster.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error status below.
				return;
			} catch (IOException IOx) {
				// An IOException falls through to the ERROR_SAVING status and the error broadcast.
				IOx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Save the status to the shared preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status from it rather than from the
		// preferences.
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error together with the current status
	 * @param fileName added to the broadcast if not null
	 * @param playlistId added to the broadcast if not null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Add data
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	
		// Broadcast Intent
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Convenience function 
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience function to test whether this playlist manager is currently expanding tracks
	 * @param ctxt
	 * @return true if expanding playlist
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		// The status is read from the preferences, so this works without a service instance.
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience function to test whether this playlist manager is currently busy
	 * @param ctxt
	 * @return true if busy
	 */
	static boolean isBusy(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience function to test whether this playlist manager is currently saving the playlist
	 * @param ctxt
	 * @return true if saving or expanding playlist
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		// EXPANDING counts as saving because an expand request may save right after it finishes.
		return (status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while saving, so a save in progress is not
		// interrupted on shutdown.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader in progress
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle a queued request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				String fileName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours. It applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns. The expander test may see a
					// builder left over from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						// The playlist has been loaded ok
						currentPlaylist = loadedPlaylist;
						if (currentPlaylist != null) {
							// Broadcast that the loading of the playlist was successful
							final Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Add data
							resultIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", fileName);
							resultIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

						
							// Broadcast Intent
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						// Broadcast that the playlist was not loaded
						final Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
						// Add data
						resultIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", fileName);
						// Broadcast Intent
						broadcaster.sendBroadcast(resultIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
				// must come first.
				Playlist tobeExpanded = Radio5564_PlaylistManager.currentPlaylist;
				if (tobeExpanded != null) {
					String playlistId = tobeExpanded.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID" ,0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID" ,0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ,0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID" ,0);
					String fileName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if ( ! "".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tobeExpanded.id);
						return;
					} else if (tobeExpanded != null) {
						expandedPlaylist = null;
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(tobeExpanded.id, tobeExpanded.title);
							if (expander != null) {
								String[] urls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The built playlist keeps the metadata of the playlist being
								// expanded.
								expander.author = tobeExpanded.author;
								expander.imageUrl = tobeExpanded.imageUrl;
								expander.description = tobeExpanded.description;
								expander.info = tobeExpanded.info;
								expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The playlist has been expanded ok
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast that the expanding of the playlist was successful
							final Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Add data
							resultIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Broadcast Intent
							broadcaster.sendBroadcast(resultIntent);
						}
						// The current playlist is replaced only after a successful expand.
						// Failures keep the old one.
						currentPlaylist = expandedPlaylist;
						
						if (saveAfterExpanding) {
							// A save here overwrites the EXPANDED status with SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the running request finishes.
			if ("com.mivorio.dev130378.app163255.Radio5564.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any pending or running expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
