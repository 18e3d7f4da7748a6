/*
 * Handles LOAD, EXPAND and SAVE requests for one station's playlist. The requests share the static
 * current playlist: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so
 * EXPAND needs a playlist loaded or set first. Each step writes its status to a private
 * preferences file that the static is-helpers read back. A CANCEL request is seen in
 * onStartCommand on the main thread, where it flags the worker's running loader and builder.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio136546's playlist manager (the first commit has none; this is Radio71064's, for this
 * station). Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Progress
 * is kept in this service's own preferences file so other components can query it without an
 * instance. Results are announced by broadcasts.
 */
public class Radio136546_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by CANCEL and read on the worker, hence volatile; nothing here
     * clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the last status written by setStatus; the broadcasts read it, so a status must be
     * set before one is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist; 
    /**
     * The latest loader and builder are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
   
    public Radio136546_PlaylistManager() {
        super("Radio136546_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//called on background thread. 
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the load ends neither cancelled nor failed and the file is
		// young enough; every other outcome returns null and leaves the reason in status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the time the load itself takes does not
				// count toward the file's age.
				long loadCheckMillis = System.currentTimeMillis();				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = loadCheckMillis - loader.timestamp;
					// A maxAge of zero or less turns the age check off. Example: maxAge 86400000
					// and a timestamp two days old give fileAge 172800000, so STALE; a timestamp
					// in the future gives a negative age, which is also STALE.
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
		
		// The file name must match the one setStatus writes to.
		settings = context.getSharedPreferences("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());				
				// valueOf throws IllegalArgumentException if the stored text names no constant,
				// for instance after a constant is renamed.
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
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here keeps the error status and error broadcast below for the
					// failing paths only.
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
		// commit writes synchronously, so once this returns, readStatus in another component sees
		// the new value.
		status = newStatus;
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSharedPreferences("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {			
			editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status, so callers set it first.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();				
		broadcast.setAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
		broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", fileName);
		if(id != null) broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers report the last status stored, even one left by an instance that has since
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}
	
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
    	// A save is left to finish, so the loader is only cancelled when the service is not
    	// saving.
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
			if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);					
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {								
								broadcast = new Intent();				
								broadcast.setAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
								// The playlist is stored before the broadcast goes out, so
								// receivers can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							broadcast = new Intent();				
							broadcast.setAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
							// The status here is whatever loadPlaylist left. That is STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the read was
							// cancelled without an exception.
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
				
			} else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.EXPAND".equals(action)) {		
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				
				// This local shadows the static field and holds a single read of it for the whole
				// request.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;
					// Each id is passed to getStringArray below, so the intent must give all four
					// as string array resources.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
					boolean save = false;
					
					// Saving is only read from the intent when the filename is not empty;
					// savePlaylist then rejects a null one.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {					
						if (currentPlaylist != null) {							
							resources = getResources();
							if (resources != null) {				
	
								// The builder is given the current playlist's id and title, and
								// the four metadata fields are copied over, so the expanded
								// playlist keeps its identity.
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

					// Cancellation is checked before the result, so a cancelled build is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {											
							broadcast = new Intent();				
							broadcast.setAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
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
				
			} else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.SAVE".equals(action)) {
				// The current playlist is saved as it stands; if there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.CANCEL".equals(action)) {
	    		// CANCEL is handled in onStartCommand
			}
			
		}		
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    		// effect while the worker is still busy with an earlier request.
    		if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;	//stop expanding ASAP
    			
    			// Cancel loading / saving / expanding immediately
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			// stopSelf leads to onDestroy, which cancels again but leaves a save to finish.
    			stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still queued here; when the worker reaches it, onHandleIntent does
    	// nothing with it.
    	return super.onStartCommand(intent, flags, startid);
    }
   
}
