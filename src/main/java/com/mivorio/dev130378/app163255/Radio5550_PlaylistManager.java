/*
 * Loads, expands and saves a playlist as queued IntentService work: LOAD, EXPAND and SAVE intents
 * are handled in turn on the worker thread, and each result is announced by a broadcast with a
 * filename, playlist id or status. The loaded or expanded playlist lives in a static field, so
 * EXPAND and SAVE use whatever the last LOAD, EXPAND or setCurrentPlaylist stored. Each status
 * change goes into a field and into private SharedPreferences, which lets getStatus and the is*
 * helpers answer from any context. CANCEL is caught in onStartCommand on the main thread so it can
 * flag the loader or builder in use.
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

import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;

public class Radio5550_PlaylistManager extends IntentService {
    public Radio5550_PlaylistManager() {
        // The string passed to the superclass constructor names the worker thread IntentService
        // runs onHandleIntent on.
        super("Radio5550_PlaylistManager");
    }

	/**
	 * Action and broadcast strings contain the Radio5550 segment, so senders and receivers must
	 * use this class's constants; the EXTRA_ keys carry no such segment.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * PREF_PLAYLIST_MANAGER names the preference file, and PLAYLIST_STATUS is its single key,
	 * holding a PlaylistStatus constant name written by setStatus and read by getStatus.
	 */
	static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev130378.app163255.Radio5550.PlaylistManager";
	static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Only a CANCEL in onStartCommand sets it and nothing clears it, so later LOAD or EXPAND
	 * intents handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives this service instance and is shared with any code in the
	 * process using getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile makes those writes visible. playlistFile holds the loader last used to load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the stored status; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must come first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. All but the
	 * cancel set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist retVal = null;
		// Assigned to the field before load runs so a CANCEL during the load marks this loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time the read takes is not added to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Cancelled or failed, so there is nothing to read
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with the one-day default: a timestamp 90000000 ms before now gives
					// ageMS 90000000 > 86400000, so STALE and null; maxAgeMS of 0 or less accepts
					// any age, and a timestamp later than now counts as stale.
					long ageMS = now - playlistFile.timestamp;
					if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
    static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException for
		// text that names no constant, and setStatus stores name(), which round-trips.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
    /**
     * Replaces the playlist that EXPAND and SAVE use; null makes the next EXPAND or SAVE end with
     * an error status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING,
		// adding the filename to the broadcast only if non-null.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistFile so CANCEL can set its state; onDestroy skips it while status is
			// SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Stored before broadcasting so a receiver calling getStatus sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit is synchronous, so the status is stored before this returns and before the
		// broadcast that usually follows.
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String expandingPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so callers set the error status beforehand;
		// filename and playlist id are included only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandingPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		}
		sendBroadcast(intent);
	}
	
    static boolean isExpanding(ContextWrapper context) {
		// Reads SharedPreferences, not the field, so it gives the last status any instance wrote,
		// even after the service stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, so during an expansion all three is* helpers return
		// true.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well; an EXPAND with a filename and the save flag ends in
		// savePlaylist.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Don't interrupt a save process
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is cancelled, by writing its state field directly.
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The builder is cancelled regardless of status; onHandleIntent sees isCancelled after
		// build and reports CANCELLED_EXPANDING.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
    	// Null intents are ignored.
    	if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before validating the filename, so a missing filename shows as
	        	// loading until ERROR_LOADING replaces it.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 86400000 ms is 24 × 60 × 60 × 1000, one day; an explicit 0 turns off the age
	        	// check.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	if ((filename != null) && !"".equals(filename)) {
		        	Playlist loaded = loadPlaylist(filename, maxAge);
		        	// Checked after loadPlaylist because a cancelled loader leaves status at
		        	// LOADING; the flag, the loader's state or a builder cancelled earlier in this
		        	// instance each count, ahead of any loaded playlist.
		        	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		        		// Loading was cancelled
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else if (loaded != null) {
		    			if (loaded != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so receivers calling
                            // getCurrentPlaylist get the loaded playlist; status remains FRESH.
                            currentPlaylist = loaded;
		    				broadcast.putExtra(EXTRA_FILENAME, filename);
		    				sendBroadcast(broadcast);
		    			}
		        	} else {
		    			// Reached when the file is missing, stale, unreadable or failed, where
		    			// EXTRA_STATUS tells which.
		    			Intent broadcast = new Intent();
		    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcast.putExtra(EXTRA_STATUS, status.name());
		    			broadcast.putExtra(EXTRA_FILENAME, filename);
		    			sendBroadcast(broadcast);
		        	}
	        	} else {
	        		// No filename provided
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
	        		final String expandingPlaylistId = playlist.id;
	        		// Absent resource extras give 0, which names no resource, and getStringArray
	        		// then throws Resources.NotFoundException, uncaught here.
	        		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// "".equals(null) is false, so a null filename with the flag set still enables
	        		// saving, and savePlaylist then reports ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		Playlist expanded = null;
	        		// A CANCEL already received by this instance returns here before a builder
	        		// exists.
	        		if (cancelled) {
		        		// Expanding was cancelled 
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	        		} else if (playlist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
	        				// Stored in expander before tracks are added so a CANCEL during
	        				// addTracks or build reaches it.
	        				expander = new PlaylistBuilder(playlist.id, playlist.title);
	        				if (expander != null) {
	        					String[] files = resources.getStringArray(filesResourceId);
	        					String[] titles = resources.getStringArray(titlesResourceId);
	        					String[] descriptions = resources.getStringArray(descriptionsResourceId);
	        					String[] trackTypeIndexes = resources.getStringArray(trackTypesResourceId);
	        					// The expanded playlist keeps the current id, title, description,
	        					// image URL, info and category; only tracks come from the resource
	        					// arrays.
	        					expander.description = playlist.description;
	        					expander.imageUrl = playlist.imageUrl;
	        					expander.info = playlist.info;
	        					expander.category = playlist.category;
	        					expanded = expander
	        							.addTracks(files, titles, descriptions, trackTypeIndexes)
	        							.build();
	        				}
	        			}
	        		}
	            	// Checked before the result, so a builder cancelled mid-build reports
	            	// CANCELLED_EXPANDING even when build returned a playlist.
	            	if ((expander != null) && expander.isCancelled()) {
	            		// Expanding was cancelled 
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, expandingPlaylistId);
	            	} else if (expanded != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
		    			if (expanded != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so PLAYLIST_EXPANDED receivers read the
                            // expanded playlist.
                            currentPlaylist = expanded;
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    				sendBroadcast(broadcast);
		    			}
		    			// After broadcasting the fact that expansion is complete save playlist if requested
		    			if (saveAfterExpanding) {
		    				// Runs after the EXPANDED broadcast, so status goes EXPANDED, SAVING,
		    				// then SAVED or ERROR_SAVING, with its own broadcast.
		    				savePlaylist(expanded, filename);
		    			}
	            	} else {
	            		// Error expanding
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, expandingPlaylistId);
	            	}
	        	} else {
	        		// No playlist to expand
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// No playlist means no id, so only the status goes into the error broadcast.
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves the static current playlist; a null playlist or filename becomes
	        	// ERROR_SAVING inside savePlaylist.
	        	savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        }
    	}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before queuing, so CANCEL reaches the loader or builder the
			// worker is using at once; super still queues it, and its onHandleIntent branch does
			// nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf requests the stop, and onDestroy then cancels any pending or running
				// builder again.
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
