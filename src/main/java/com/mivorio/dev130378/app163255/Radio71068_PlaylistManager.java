/*
 * Queues playlist jobs (LOAD, EXPAND, SAVE) on an IntentService worker thread and publishes each
 * outcome as a broadcast plus a status string kept in private shared preferences. Loading goes
 * through a PlaylistLoader that also carries the file timestamp used for the age limit. Expanding
 * copies the static current playlist's metadata into a PlaylistBuilder, adds tracks from resource
 * string arrays, swaps in the result and may then save it. A CANCEL request is caught in
 * onStartCommand before it reaches the queue, so it can flag the loader and builder the worker is
 * using at that moment.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71068_PlaylistManager extends IntentService {
    /**
     * Raised only by CANCEL and never lowered in the shown code; after that, LOAD always ends in
     * CANCELLED_LOADING, and EXPAND with a current playlist ends in CANCELLED_EXPANDING before
     * building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status, written only by setStatus; broadcastError and
     * onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist persists across intents and is what the static getter and setter
     * share; assignments happen on the worker thread without volatile.
     */
    private static Playlist currentPlaylist; 
    /**
     * Most recent loader, whether for a load or a save; volatile so the main-thread cancel paths
     * see the current one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Most recent builder, left in place after EXPAND finishes, so later LOAD cancellation checks
     * and the cancel paths still consult it.
     */
    private volatile Playlist.PlaylistBuilder expander;
   
    public Radio71068_PlaylistManager() {
        super("Radio71068_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//called on background thread. 
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read so the age measured excludes time spent reading.
				long loadCheckMillis = System.currentTimeMillis();				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = loadCheckMillis - loader.timestamp;
					// Example: maxAge 3600000 (one hour) and a timestamp 7200000 ms older than
					// loadCheckMillis gives STALE and a null result; maxAge 0 or below skips the
					// test, and a negative age from a future timestamp is treated as STALE.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {						
						setStatus(PlaylistStatus.STALE);
					}
					else {
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// reads the last stored status
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences settings;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		settings = context.getSharedPreferences("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());				
				status = PlaylistStatus.valueOf(value);
			}
		}		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//called on background thread. 
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Overwrites the loader field, so cancels arriving during the save see this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here keeps the ERROR_SAVING lines below for the failure paths.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

		
	}
	
	
	// stores the status in the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		// Field first, then a synchronous commit; the blocking write happens on the worker thread
		// and makes the value readable through readStatus right after.
		status = newStatus;
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSharedPreferences("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {			
			editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra is copied from the field, which is why callers update it first; FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();				
		broadcast.setAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
		broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", fileName);
		if(id != null) broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Based on the persisted value, so it reflects the last recorded state, not whether work is in
	 * progress now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// During SAVING the loader keeps running so the file write completes; a running or pending
    	// builder is cancelled regardless.
    	if (status != PlaylistStatus.SAVING) {   //save can't be cancelled
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }

    //called on background worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		Intent broadcast;
		
		
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is recorded before the filename is validated.
			if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Missing or empty filename means no read; the ERROR broadcast includes a FILENAME
				// extra only when the name was empty rather than null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);					
					// Cancellation from the flag, the loader or a leftover builder overrides the
					// read, discarding any playlist that was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {								
								broadcast = new Intent();				
								broadcast.setAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
								// Set before broadcasting so a PLAYLIST_LOADED receiver reading
								// getCurrentPlaylist sees this playlist; status remains FRESH.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							broadcast = new Intent();				
							broadcast.setAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
							// The status sent is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the read was cancelled without
							// throwing.
							broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.EXPAND".equals(action)) {		
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				
				Playlist currentPlaylist = getCurrentPlaylist();
				// No playlist from an earlier LOAD or EXPAND means ERROR_EXPANDING with neither
				// filename nor id attached.
				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;
					// Any resource id missing from the intent becomes 0.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
					boolean save = false;
					
					// A null filename is not "", so the save flag is read anyway, and the chained
					// savePlaylist call then fails with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Returns before a builder exists, so expander still refers to any earlier
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {					
						if (currentPlaylist != null) {							
							resources = getResources();
							if (resources != null) {				
	
								// Only id and title go to the constructor and four metadata fields
								// are copied after it; the tracks come solely from the arrays
								// given to addTracks.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesArrayId);
									String[] titles = resources.getStringArray(titlesArrayId);
									String[] descriptions = resources.getStringArray(descsArrayId);
									String[] types = resources.getStringArray(typesArrayId);
									expander.description = currentPlaylist.description;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.info = currentPlaylist.info;
									expander.author = currentPlaylist.author;
									playlist = expander.
										addTracks(files, titles, descriptions, types).
										build();
								}
							}						
						}
					}

					// Checked before the result so a cancel during building wins; the error uses
					// playlistId read before the build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {											
							broadcast = new Intent();				
							broadcast.setAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Runs after PLAYLIST_EXPANDED is sent; status then moves through SAVING
						// to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
				
			} else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist makes savePlaylist report ERROR_SAVING at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.CANCEL".equals(action)) {
	    		// CANCEL is handled in onStartCommand
			}
			
		}		
	}
    
    /**
     * Called on the main thread before super queues the intent, so CANCEL reaches the loader and
     * builder while onHandleIntent is still running. It cancels the loader even during a save,
     * which onDestroy does not; the CANCEL intent itself is then queued and ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;	//stop expanding ASAP
    			
    			// Cancel loading / saving / expanding immediately
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			// Stopping triggers onDestroy, which cancels again any loader or builder still
    			// running or pending.
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startid);
    }
   
}
