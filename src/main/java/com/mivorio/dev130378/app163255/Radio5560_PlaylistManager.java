package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app163255.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio5560_PlaylistManager extends IntentService {

	/** Broadcast Local Manager */
	private LocalBroadcastManager broadcastManager;

	/** Playlist Loader */ 
	private volatile
	PlaylistLoader loader;

	/** Playlist Expander */ 
	private volatile
	PlaylistBuilder expander;

	/** Last Playlist Loaded Or Expanded */ 
	private static Playlist lastPlaylist;

	/** Playlist Manager Status */ 
	private volatile 
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** 
	 * Returns the Actions Prefix 
	 */
	public static String getActionPrefix() {
		// All action and broadcast names start with this prefix, so changing it changes every
		// action the service matches and every broadcast action receivers must filter on.
		return "com.mivorio.dev130378.app163255.Radio5560.PlaylistManager.";
	}

	/** Action Load (Refresh) a Playlist. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Action Expand the Loaded Playlist (Build it from a list of resource Ids). */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Action Save the Current Playlist. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Action Cancel Any Pending Load Or Expand Operation. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Cancelled Flag */
	private volatile boolean cancelled;

	/** Extra Tag For Filename */
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";

	/*
	 * Extra Tags For Rebuild, Save
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra Tag For the Max Age of a Cached Playlist. */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast Intents
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra Tags (Used for Broadcast Results)
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Creates the service, naming its worker thread.
	 */
	public Radio5560_PlaylistManager() {
		super(Radio5560_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an intent that starts this service to perform a Load (Refresh). If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static
	Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio5560_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so an explicit load accepts a
		// cached playlist of any age; the 86400000 ms default in onHandleIntent applies only when
		// this extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/** 
	 * Loads a cached playlist.
	 * 
	 * @param filename the playlist filename
	 * @param maxAge the max age in milliseconds, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private 
	Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new PlaylistLoader(); 

		if ( loader != null ) {
			try {
				// The start time is taken before the read, so the age is measured from when the
				// request began.
				long startedAt = System.currentTimeMillis(); 
				// The volatile field can be written from other methods, so this call works on a
				// local reference to keep every check below on the same instance.
				PlaylistLoader lastLoader = loader; 

				lastLoader.load(this, filename);

				// A cancelled load returns null and leaves the status as set by the caller, which
				// is LOADING; a failed one sets ERROR_LOADING.
				if ( lastLoader.isCancelled() || lastLoader.hasFailed() ) {
					//Cancelled, or error
					if ( lastLoader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: saved at 1,000 and started at 61,000 gives an age of 60,000 ms,
					// which is fresh under a max age of 86,400,000.
					long ageMillis = startedAt - lastLoader.timestamp;
					boolean ttlExpired = false;
					if ( maxAge > 0 ) {
						// A negative age means savedAt is later than the start time; that counts
						// as expired, not fresh.
						if ( ageMillis < 0 || ageMillis > maxAge ) {
							ttlExpired = true;
						}
					}
					if ( ttlExpired ) {
						// A stale cache yields null, so the caller broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = lastLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException noe) {
				// Caught before IOException, its superclass, so a missing cache reports NOT_FOUND
				// and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns Playlist Loading State
	 * @return the stored status, or UNKNOWN
	 */
	static
	PlaylistStatus readStatus(ContextWrapper activityService) { 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must match the preferences name and key used by setStatus.
		String prefsKey = "com.mivorio.dev130378.app163255.Radio5560.PlaylistManager"; 
		SharedPreferences pref = activityService.getSharedPreferences(prefsKey, MODE_PRIVATE);
		if ( pref != null ) {
			final String PREF_LAYOUT_STATUS = "STATUS";
			if ( pref.contains(PREF_LAYOUT_STATUS) ) {
				String text = pref.getString(PREF_LAYOUT_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(text);				
			}
		}
		return result;
	}

	/**
	 * Sets Last Playlist Loaded Or Expanded 
	 * @param playlist the last Playlist
	 */
	static 
	void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Save the Playlist To Cache (Using Filename specified)
	 * @param filename the playlist filename
	 */
	private
	void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel from onStartCommand reaches this save's
			// loader.
			loader = new PlaylistLoader(playlist);

			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				// Returning here keeps the success path away from the error status below; an
				// IOException falls through to it.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** 
	 * Sets Current Playlist Status
	 * Stores it in the shared preferences
	 * @param newStatus the new status value
	 */
	private
	void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		String prefsKey = "com.mivorio.dev130378.app163255.Radio5560.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsKey, MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				String PREF_LAYOUT_STATUS = "STATUS";
				editor.putString(PREF_LAYOUT_STATUS, newStatus.name());
				// commit writes before returning, so a readStatus call made afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast Error
	 */
	private 
	void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set it first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns Last Playlist 
	 * @return the last Playlist loaded or expanded
	 */
	static
	Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static
	boolean isExpanding(ContextWrapper activityService) {
		boolean result = false;
		PlaylistStatus status = readStatus(activityService);
		if ( status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	static
	boolean isLoading(ContextWrapper activityService) {
		boolean result = false;
		PlaylistStatus status = Radio5560_PlaylistManager.readStatus(activityService);
		// EXPANDING also counts as loading.
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	static
	boolean isSaving(ContextWrapper activityService) {
		boolean result = false;
		PlaylistStatus status = Radio5560_PlaylistManager.readStatus(activityService);
		// EXPANDING also counts as saving, since an expand can end with a save.
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	/**
	 * Initializes Service
	 */
	@Override
	public
	void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public
	void onDestroy() { 
		// While the status is SAVING the loader's state is left alone, so a save in progress is
		// not marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle Actions in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected 
	void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);

				//Playlist source filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Max age of the cached playlist
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 

				//Validate request
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				//Load and cache the playlist
				Playlist playlist = loadPlaylist(filename, maxAge); 

				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// takes priority over any result.
				if ( this.cancelled || (this.loader != null && this.loader.isCancelled()) 
						|| (this.expander != null && this.expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist != null ) {
					//Broadcast
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						//Set last playlist (for save)
						lastPlaylist = playlist; 

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so the whole expand works from one source
				// playlist even if the field is replaced.
				final Playlist sourcePlaylist = lastPlaylist;
				String sourcePlaylistId = null;
				if ( sourcePlaylist != null ) {
					//Expand last loaded playlist
					sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(targetFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//Expand Playlist
					if ( this.cancelled ) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else { 
						if ( sourcePlaylist != null ) { 
							Resources resources = getResources();
							if ( resources != null ) {
								expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if ( expander != null ) {
									final String [] filenames = resources.getStringArray(filesResId);
									final String [] titles = resources.getStringArray(titlesResId);
									final String [] descriptions = resources.getStringArray(descriptionsResId);
									final String [] trackTypes = resources.getStringArray(trackTypesResId);
									PlaylistBuilder builder = expander;
									builder.info = sourcePlaylist.info;
									builder.author = sourcePlaylist.author;
									builder.description = sourcePlaylist.description;
									builder.imageUrl = sourcePlaylist.imageUrl;
									//Finish
									playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after the build, so a cancel from onStartCommand or onDestroy during
					// the build wins over any result.
					if ( expander != null && expander.isCancelled() ) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					//Broadcast
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if ( playlist != null ) {
							//Set Last Playlist
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						//Save?
						if ( saveAfterExpanding ) {
							// Runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							savePlaylist(playlist, targetFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist has been loaded or expanded yet, so there is no id to report.
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) { 
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) { 
				//Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public 
	int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before queueing, because a queued intent would run only after
		// the load or expand it is meant to stop.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			//Cancel and stop service
			this.cancelled = true;
			if ( this.loader != null ) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( this.expander != null ) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
