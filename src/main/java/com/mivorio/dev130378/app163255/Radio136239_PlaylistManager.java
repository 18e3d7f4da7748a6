/*
 * Runs as an IntentService that handles three queued requests one at a time on its worker thread:
 * it loads a playlist from a file, expands the loaded playlist with tracks from string-array
 * resources, and saves a playlist to a file. Each step records a PlaylistStatus in the volatile
 * field and in private SharedPreferences, so that other components can poll progress through
 * readStatus and its helpers. Results go out as local broadcasts and through AudioService
 * callbacks. The current playlist lives in a static field that load, expand and save all read or
 * replace. A cancel request is handled in onStartCommand on the main thread, where it flags the
 * loader and builder that a running request checks afterwards.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app163255.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136239_PlaylistManager extends IntentService {
	
	public static final String		EXTRA_FILENAME								= "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	
	public static final String		EXTRA_PLAYLIST_ID							= "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String		EXTRA_STATUS								= "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
	
	public static final String		EXTRA_SAVE_AFTER_EXPANDING					= "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is used only when a load intent has
	 * no max-age extra.
	 */
	private static final long		DEFAULT_PLAYLIST_MAX_AGE_MILLISECS			= 24 * 60 * 60 * 1000;
	
	private static final String		EXTRA_MAX_AGE_MILLISECS						= "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each broadcast and action string is the shared prefix plus a suffix, for example the prefix
	 * followed by "broadcast.PLAYLIST_LOADED".
	 */
	private static final String		BROADCAST_PLAYLIST_LOADED					= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "broadcast.PLAYLIST_LOADED";
	
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED				= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String		BROADCAST_PLAYLIST_EXPANDED					= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "broadcast.PLAYLIST_EXPANDED";
	
	private static final String		BROADCAST_PLAYLIST_SAVED					= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "broadcast.PLAYLIST_SAVED";
	
	private static final String		BROADCAST_ERROR								= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "broadcast.ERROR";
	
	private static final String		ACTION_LOAD									= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "action.LOAD";
	
	private static final String		ACTION_EXPAND								= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "action.EXPAND";
	
	public static final String		ACTION_SAVE									= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "action.SAVE";
	
	private static final String		ACTION_CANCEL								= com.mivorio.dev130378.app163255.Radio136239_PlaylistManager
																											.getActionPrefix()
																											+ "action.CANCEL";
	
	public static final String		EXTRA_FILES_RES_ID							= "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String		EXTRA_TITLES_RES_ID							= "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String		EXTRA_DESCRIPTIONS_RES_ID					= "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String		EXTRA_TRACK_TYPES_RES_ID					= "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * readStatus and setStatus share this preferences file and the STATUS key below, which lets
	 * status be read from outside a running service instance.
	 */
	public static final String		PLAYLIST_MANAGER_SHARED_PREFERENCES			= "com.mivorio.dev130378.app163255.Radio136239.PlaylistManager";
	
	private static final String		PLAYLIST_MANAGER_SHARED_PREFERENCE_STATUS	= "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager		broadcastManager;
	
	/**
	 * The current playlist, loaded from the filesystem or expanded from resources
	 */
	private static Playlist			loadedPlaylist								= null;
	
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus				status														= PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can reach the
	 * loader in use on the worker thread. The save path also reuses this field.
	 */
	private volatile PlaylistLoader				playlistLoader;
	
	private volatile PlaylistBuilder				playlistExpander;
	
	/**
	 * Only ever set to true, by the cancel action, and never cleared in this instance. Load and
	 * expand requests check it, but save requests do not.
	 */
	private volatile boolean			cancelled;
	
	public Radio136239_PlaylistManager() {
		// This string names the IntentService worker thread.
		super("Radio136239_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.";
	}

	/**
	 * The max age is set to 0, so loadPlaylist skips the staleness check and accepts a file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(
					com.mivorio.dev130378.app163255.Radio136239_PlaylistManager.ACTION_LOAD, null, context,
					com.mivorio.dev130378.app163255.Radio136239_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise the stored enum name is
	 * mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_SHARED_PREFERENCE_STATUS)) {
				String resultString = prefs.getString(PLAYLIST_MANAGER_SHARED_PREFERENCE_STATUS,
																	PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(resultString);
			}
		}
		return result;
	}
	
	/**
	 * EXPANDING also counts as loading, because expanding replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns the playlist on success and null otherwise. Every null return except a cancel first
	 * sets a status (STALE, NOT_FOUND or ERROR_LOADING) that the caller then reports. A successful
	 * load sets FRESH and notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String playlistFilename, long playlistMaxAge) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			long start = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);
			boolean loadCanceled = playlistLoader.isCancelled();
			boolean createCanceled = playlistLoader.isCancelled();
			// On cancel the method returns without changing the status. onHandleIntent then
			// reports CANCELLED_LOADING.
			if (loadCanceled || createCanceled) {
				return result;
			}
			
			// Example: the max age is 86,400,000 and the loader's timestamp is 90,000,000 ms
			// before start, so the age is 90,000,000 and the playlist is STALE. A timestamp later
			// than start gives a negative age, which is also treated as stale.
			long age = start - playlistLoader.timestamp;
			if ((playlistMaxAge > 0) && ((age < 0) || (age > playlistMaxAge))) {
				PlaylistStatus newStatus = PlaylistStatus.STALE;
				setStatus(newStatus);
				return null;
			}
			
			result = playlistLoader.getPlaylist(this);
			
			PlaylistStatus newStatus = PlaylistStatus.FRESH;
			setStatus(newStatus);
			
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException fnfe) {
			PlaylistStatus newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		}
		catch (IOException e) {
			e.printStackTrace();
			PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * These accessors share the static playlist with other classes in the package. Load and expand
	 * replace it, and save writes it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails before any file work starts. A valid
	 * request moves through SAVING to SAVED, which broadcasts the file name, or to ERROR_SAVING,
	 * which broadcasts an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String destFilename) {
		if (   (playlistToSave == null)
			|| (destFilename == null)
			|| "".equals(destFilename)) {
			PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(destFilename, null);
			return;
		}
		
		PlaylistStatus newStatus = PlaylistStatus.SAVING;
		setStatus(newStatus);
		
		// The loader is wrapped around the playlist to save and stored in the shared field, so a
		// cancel arriving during the save targets this loader.
		playlistLoader = new PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, destFilename);

			newStatus = PlaylistStatus.SAVED;
			setStatus(newStatus);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, destFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(destFilename, null);
		}
	}

	/**
	 * Uses commit(), which writes synchronously, so the stored status is readable through
	 * readStatus once this returns. Callers rely on the field being updated first, because
	 * broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MANAGER_SHARED_PREFERENCE_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The current status goes into EXTRA_STATUS, so callers set the failure status before calling
	 * this. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, which is created here before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is not cancelled on destroy. A pending or
		// running builder is cancelled either way.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while a request may be running on the worker thread.
			// The cancel intent is still passed to super and queued, but no branch of
			// onHandleIntent matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				PlaylistStatus newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here. Intents without the extra fall back
				// to the one-day default.
				final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				// A missing or empty file name reports ERROR_LOADING straight away, without
				// creating a loader.
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
					broadcastError(playlistFilename, null);
					return;
				}

				final Playlist playlist
					= loadPlaylist(playlistFilename, playlistMaxAge);

				// Cancellation is checked after loading. A cancel that arrives during the load
				// therefore overrides even a successful result.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					newStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(newStatus);
					broadcastError(playlistFilename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getLoadedPlaylist see the new one.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carried here tells receivers why nothing was loaded, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);
				
				// Expanding needs a playlist that is already loaded. Without one the request ends
				// in ERROR_EXPANDING with neither a file name nor an id.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					String loadedPlaylistId = basePlaylist.id;
	
					final int filesResId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destFilename
						= intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the file name is not the empty
					// string. For example, a destFilename of "" with the flag true gives false.
					final boolean saveAfterExpanding
						= (   !"".equals(destFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					// Expand
					if (cancelled) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the base playlist's id and title and copies
							// its author, image URL, description and info. It then adds tracks
							// from four string arrays read from the given resource ids.
							playlistExpander
								= new PlaylistBuilder(
											basePlaylist.id,
											basePlaylist.title);
							if (playlistExpander != null) {
								String[] files =
									resources.getStringArray(
										filesResId);
								String[] titles =
									resources.getStringArray(
										titlesResId);
								String[] descriptions =
									resources.getStringArray(
										descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(
										trackTypesResId);
								
								playlistExpander.author = basePlaylist.author;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.info = basePlaylist.info;
								
								expandedPlaylist =
									playlistExpander
										.addTracks(  files
										   , titles
										   , descriptions
										   , trackTypes
										   )
										.build();
							}
						}
					}

					// A cancel that arrives while the builder runs is reported as
					// CANCELLED_EXPANDING under the base playlist's id.
					if ((playlistExpander != null)
						&& playlistExpander.isCancelled()) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, loadedPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						
						// AudioService receives the expanded playlist before the broadcast. The
						// expanded playlist then replaces the static one, so later save and expand
						// requests use it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
							
						if (saveAfterExpanding) {
							// The status moves on from EXPANDED to SAVED or ERROR_SAVING, and the
							// saved broadcast follows the expanded one.
							savePlaylist(expandedPlaylist, destFilename);
						}
					}
					else {
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					newStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(newStatus);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds at that moment. A null playlist or a
				// missing file name ends in ERROR_SAVING.
				PlaylistStatus newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				savePlaylist(
						loadedPlaylist
					  , intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
}
