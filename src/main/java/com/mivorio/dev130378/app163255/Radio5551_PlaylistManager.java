/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the helpers built on it. A loaded or expanded
 * playlist becomes the static current playlist, which EXPAND and SAVE then work from, so a load
 * has to finish before either is useful. Cancel requests are acted on in onStartCommand, which
 * flags the active loader and expander.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio5551_PlaylistManager extends IntentService {
	public static String getPrefsName() {
		return "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.";
	}

	/**
	 * Preferences file that setStatus writes and readStatus reads; the status sits under the key
	 * STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.LOAD";
	/**
	 * Same key string as EXTRA_MAX_AGE_MILLISECS, which onHandleIntent reads, so the value put
	 * here by createLoadIntent is the one used.
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio5551.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; replaced after
	 * a successful load or expansion, and the source that EXPAND and SAVE work from.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio5551_PlaylistManager() {
		super("Radio5551_PlaylistManager");
	}
    
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * readable saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,  Radio5551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long)0);
        return intent;
    }

    /**
     * Set from onStartCommand on the main thread and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;
    
	/**
	 * Volatile so a cancel from the main thread reaches whichever loader or builder the worker
	 * thread has most recently created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
    /**
     * Returns the playlist only when it loads and is fresh; otherwise returns null and leaves the
     * reason in the status as STALE, NOT_FOUND or ERROR_LOADING, except on cancel, where no status
     * is set. AudioService is told about a fresh playlist before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
        	
			PlaylistStatus loadStatus = null;
			try {
    			// Taken before load() so the time spent opening does not count toward the
    			// playlist's age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, playlistFilename);
    			if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
    				// Age measured against the time taken before load(); for example now
    				// 10,000,000 and timestamp 2,800,000 give 7,200,000 ms, within a one-day limit
    				// of 86,400,000, so the playlist counts as fresh.
    				long floatAge = now - playlistLoader.timestamp;
    				if (maxAgeMilliseconds > 0) {
    					// A negative age, from a timestamp later than now, also falls through to
    					// STALE.
    					if ((floatAge >= 0) && (floatAge <= maxAgeMilliseconds)) {
        					playlist = playlistLoader.getPlaylist(this);
        					setStatus(PlaylistStatus.FRESH);
        					AudioService.onPlaylistLoaded(playlist);
        				} else {
        					// stale
        					setStatus(PlaylistStatus.STALE);
        				}
    				} else {
    					// no age limit
    					playlist = playlistLoader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			} else if (!playlistLoader.isCancelled()) {
    				// failed without an exception
    				loadStatus = PlaylistStatus.ERROR_LOADING;
    			} //else: cancelled while loading
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status so listeners can tell it apart from a read
				// failure.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only an exception or a reported failure overrides the status; on cancel
			// the caller's LOADING stays in place.
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}
		return playlist;
	}
    
	final static String 
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID"
			;

	/**
	 * Reads the status last written by setStatus, possibly by another instance or run; with no
	 * stored value it reports UNKNOWN, and a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}
	
	/**
	 * These helpers each take one snapshot of the stored status, so the answer can change as soon
	 * as the worker moves on.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
			return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
		Radio5551_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an error broadcast when the playlist is null, the filename
	 * is null or empty, or save() throws IOException. This loader replaces playlistLoader, which
	 * is why onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
        	setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader != null) {
        		try {
        			playlistLoader.save(this, playlistFilename);
        			saved = true;
        		} catch (IOException ioe) {
        			saved = false;
        			ioe.printStackTrace();
        		}
        	}
	        if (saved) {
	        	setStatus(PlaylistStatus.SAVED);
	        	Intent intent = new Intent();
	        	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	intent.putExtra(EXTRA_FILENAME, playlistFilename);
	        	broadcastManager.sendBroadcast(intent);
	        }
    	}
        // Reached both after an IOException and when the arguments were rejected; with a null
        // filename the error broadcast carries no filename extra.
        if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
	    }
    }
    
     /**
      * Updates the field first and then commits to preferences synchronously, so the stored status
      * is written before any broadcast that follows; callers set the status before broadcasting.
      */
     private void setStatus(PlaylistStatus status) {
    	SharedPreferences prefs;
		this.status = status;

    	prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Error broadcasts read the status field, so the matching setStatus must come first; a null
	 * filename or id leaves that extra out.
	 */
	private void broadcastError(String playlistFilename,
			String playlistId) {
		 Intent intent = new Intent();
		 intent.setAction(BROADCAST_ERROR);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(EXTRA_STATUS, status.name());
		 if (playlistFilename != null) {
			 intent.putExtra(EXTRA_FILENAME, playlistFilename);
		 }
		 if (playlistId != null) {
			 intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished load when the service is torn down, but not during SAVING, when
		// playlistLoader is the one writing the file.
		if ((status != PlaylistStatus.SAVING) && 
				(playlistLoader != null) && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel loading
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null)) {
		    if (playlistExpander.isPending() || playlistExpander.isRunning()){
		    	playlistExpander.cancel();
		    }
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status becomes LOADING before anything else, so isLoadingOrExpanding reports true
			// while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileSpec = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day; createLoadIntent sets 0,
				// meaning no limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistFileSpec != null) && !"".equals(playlistFileSpec)) {
					Playlist playlist = loadPlaylist(playlistFileSpec, maxAgeMilliseconds);
					// Any cancel signal, whether the flag or a cancelled loader or expander, turns
					// the result into CANCELLED_LOADING, even when a playlist came back.
					if (!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
	        	        		Intent bintent = new Intent();
	        	        		bintent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	        	bintent.addCategory(Intent.CATEGORY_DEFAULT);
	            	        	// Stored before the broadcast so receivers calling
	            	        	// getCurrentPlaylist get the new playlist.
	            	        	setCurrentPlaylist(playlist);
	            	        	bintent.putExtra(EXTRA_FILENAME, playlistFileSpec);
	            	        	bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            	        	broadcastManager.sendBroadcast(bintent);
	        				}
						} else {
							// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
							// EXTRA_STATUS tells which.
							Intent bintent = new Intent();
						    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	bintent.addCategory(Intent.CATEGORY_DEFAULT);
				        	bintent.putExtra(EXTRA_STATUS, status.name());
				        	bintent.putExtra(EXTRA_FILENAME, playlistFileSpec);
				        	broadcastManager.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileSpec, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileSpec, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				 // Local snapshot of the shared playlist, so the expansion works on one playlist
				 // even if setCurrentPlaylist runs meanwhile.
				 final	Playlist currentPlaylist = Radio5551_PlaylistManager.currentPlaylist;
				 final String playlistId;
				 setStatus(PlaylistStatus.EXPANDING);
				 if (currentPlaylist != null) {
					 playlistId = currentPlaylist.id;
					 // Each resource id defaults to 0 when its extra is absent.
					 final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	 				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
	 				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
	 				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	 				final String playlistFileSpec = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is only requested when the filename is not the empty string; a null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileSpec) ?
		    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
		    				: false;
			        Playlist playlist = null;
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError((String)null, currentPlaylist.id);
	                	return;
	                } else if (currentPlaylist != null) {
	                 	Resources resources = getResources();
	                 	if (resources != null) {
	                 		playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
							  currentPlaylist.title);
	                 		if (playlistExpander != null) {
		                 		// The four arrays are read from resources and handed together to
		                 		// addTracks, while author, description, info and image URL are
		                 		// carried over from the current playlist so the expanded playlist
		                 		// keeps them.
		                 		String[] files = resources.getStringArray(filesResId);
		                 		String[] titles = resources.getStringArray(titlesResId);
		                 		String[] descs = resources.getStringArray(descsResId);
		                 		String[] types = resources.getStringArray(typesResId);
		                    	playlistExpander.author = currentPlaylist.author;
		                    	playlistExpander.description = currentPlaylist.description;
		                    	playlistExpander.info = currentPlaylist.info;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
	                    		 playlist = playlistExpander.addTracks(
		                 		files, titles, descs, types).build();
	                    	}
	                 	}
	                 }
	                // The builder's cancel flag is checked after build(), so a cancel that arrives
	                // mid-expansion discards the result.
	                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError((String)null, playlistId);
	                } else if (playlist != null) {
	                	// On success the order is status, AudioService, current playlist,
	                	// broadcast, then the optional save, which moves the status on to SAVING
	                	// and then SAVED or ERROR_SAVING.
	                	setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	                	if (playlist != null) {
	        	        	Intent bintent = new Intent();
	    	        		bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	        	bintent.addCategory(Intent.CATEGORY_DEFAULT);
	        	        	setCurrentPlaylist(playlist); 
	        	        	bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	        	broadcastManager.sendBroadcast(bintent);
	                	}
	                	if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFileSpec);
						}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError((String)null, playlistId);
	                }
				 } else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError((String)null, null);
	             }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileSpec = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio5551_PlaylistManager.currentPlaylist, playlistFileSpec);
			} else if (ACTION_CANCEL.equals(action)) {
				 // handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request; the CANCEL intent still goes to super and
		// onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// Cancel loading
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				// Cancel expanding...
				playlistExpander.cancel();
			}
			// Asks the service to stop, which ends in onDestroy, where the loader and expander are
			// checked again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
