/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time. Each step records its progress through setStatus. setStatus updates the
 * in-memory status and also persists it to shared preferences, so the static getStatus, isLoading
 * and related checks can read it from any context. Results reach listeners as local broadcasts,
 * and successful loads and expansions are also passed to AudioService. A successful LOAD sets the
 * static currentPlaylist, EXPAND reads and replaces it, and SAVE reads it, so EXPAND and SAVE need
 * a prior LOAD or setCurrentPlaylist. CANCEL arrives through onStartCommand on the main thread and
 * flags the running work.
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

public class Radio5553_PlaylistManager extends IntentService {
	
	// Execution may be cancelled in the middle of loading or expanding a playlist.
	
	// Current/last playlist
	private static Playlist currentPlaylist;

	// The current status of the Playlist Manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Setting this flag indicates that the user requested cancellation
	private volatile boolean cancelled;
	
	// Classes responsible for the actual loading/expanding
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile, like loader above, because onStartCommand and onDestroy run on the main thread and
	 * cancel these helpers while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	// Used to send local broadcasts
	private LocalBroadcastManager broadcastManager;
	
	///////////// Constants /////////////
	
	private static final String ALL_ACTIONS = "com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.action";
	/**
	 * LOAD, EXPAND and SAVE are queued for onHandleIntent, while CANCEL is also intercepted in
	 * onStartCommand as soon as it arrives.
	 */
	private static final String LOAD = ALL_ACTIONS + ".LOAD";
	static final String CANCEL = ALL_ACTIONS + ".CANCEL";
	private static final String EXPAND = ALL_ACTIONS + ".EXPAND";
	private static final String SAVE = ALL_ACTIONS + ".SAVE";

	/**
	 * Actions of the local broadcasts sent to listeners; every broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String ALL_BROADCASTS = "com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.broadcast";
	static final String ERROR = ALL_BROADCASTS + ".ERROR";
	static final String PLAYLIST_LOADED = ALL_BROADCASTS + ".PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ALL_BROADCASTS + ".PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = ALL_BROADCASTS + ".PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ALL_BROADCASTS + ".PLAYLIST_SAVED";
	
	/**
	 * Extra keys used both in requests to this service and in its broadcasts, such as
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	private static final String ALL_EXTRAS = "com.mivorio.dev130378.app163255.PlaylistManager.extra";
	static final String EXTRA_FILENAME = ALL_EXTRAS + ".FILENAME";
	/**
	 * Largest accepted age of the saved playlist in milliseconds; zero or less accepts any age,
	 * and LOAD uses 86400000 when the extra is absent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = ALL_EXTRAS + ".MAX_AGE_MILLISECS";
	/**
	 * Holds a PlaylistStatus name() string, which PlaylistStatus.valueOf turns back into the
	 * constant.
	 */
	static final String EXTRA_STATUS = ALL_EXTRAS + ".STATUS";
	static final String EXTRA_PLAYLIST_ID = ALL_EXTRAS + ".PLAYLIST_ID";
	/**
	 * IDs of string array resources read during EXPAND; a missing extra becomes 0.
	 */
	static final String EXTRA_FILES_RES_ID = ALL_EXTRAS + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = ALL_EXTRAS + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = ALL_EXTRAS + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = ALL_EXTRAS + ".TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXPAND's EXTRA_FILENAME is not an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = ALL_EXTRAS + ".SAVE_AFTER_EXPANDING";	

	///////////// Public Methods /////////////
	public Radio5553_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio5553_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request with max age 0, so loadPlaylist accepts the saved playlist
	 * whatever its age, unlike the 86400000 default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
	    Intent intent = new Intent(LOAD, null, ctx, Radio5553_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the data is young
	 * enough. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
	 * ERROR_LOADING, or unchanged after a cancel. The new loader is stored in the field so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
	    Playlist result = null;
	    PlaylistStatus errStatus = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
	            // now is read before the load, so the time spent loading does not count toward the
	            // age.
	            long now = System.currentTimeMillis();
	            // This code can take a while to run, so it checks for cancellation
	            // afterward, just in case
	            loader.load(this, filename);
	            // A cancelled load leaves result null and sets no status here, so status stays
	            // LOADING.
	            if ( !loader.isCancelled() && !loader.hasFailed()) {
	                // Example: maxAgeMs 86400000 and a timestamp 3600000 ms before now give ageMs
	                // 3600000, which is in range, so the status is FRESH. A timestamp later than
	                // now gives a negative age, which is STALE unless maxAgeMs is 0 or less.
	                long ageMs = now - loader.timestamp;
	                if ((maxAgeMs <= 0L) || ((ageMs >= 0L) && (ageMs <= maxAgeMs))) {
	                    result = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist before onHandleIntent broadcasts
	                    // PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded(result);
	                }
	                else {
	                    setStatus(PlaylistStatus.STALE);
	                }
	            }
	            else if (loader.hasFailed()) {
	                errStatus = PlaylistStatus.ERROR_LOADING;
	            }
	        }
	        catch (FileNotFoundException ex) {
	            // FileNotFoundException is an IOException, so it must be caught first to report
	            // NOT_FOUND rather than ERROR_LOADING.
	            errStatus = PlaylistStatus.NOT_FOUND;
	        }
	        catch (IOException ex) {
	            ex.printStackTrace();
	            errStatus = PlaylistStatus.ERROR_LOADING;
	        }
	    }
	    // Errors are applied after the try, so one setStatus covers every failure path.
	    if (errStatus != null) {
	        setStatus(errStatus);
	    }
	    return result;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any component even when no service
	 * instance is alive, and gives UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus statStatus = PlaylistStatus.UNKNOWN;

	    // The preferences name must match the one setStatus writes to.
	    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager", MODE_PRIVATE);
	    if ((prefs != null)
	            && (prefs.contains("STATUS"))) {
	        statStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }

	    return statStatus;
	}

	/**
	 * Returns the common prefix with a trailing dot; ALL_ACTIONS and ALL_BROADCASTS append
	 * "action" or "broadcast" to it.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev130378.app163255.Radio5553.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader that wraps it. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename or an IOException ends with
	 * ERROR_SAVING and an ERROR broadcast. While the status is SAVING, onDestroy does not cancel
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if ((playlist != null)
	            && (filename != null)
	            && ! "".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
				{
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);	// Notify listeners that the playlist was saved
				}
				// Returning here skips the error handling below, which every other path reaches.
				return;
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the in-memory status and persists it with a synchronous commit, so static readers see
	 * each transition before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    // Persist the status in shared preferences
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.Radio5553.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("STATUS", newStatus.name());
	            editor.commit();
	        }
	    }
	}

	/**
	 * Sends ERROR with the current status name, so callers set the status first; filename and
	 * playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);	// Notify listeners of the error
	}

	/**
	 * Null until a LOAD succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading, so isLoading is true whenever isExpanding is.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
	    PlaylistStatus actualStatus = getStatus(contextWrapper);
	    return ((actualStatus == PlaylistStatus.LOADING) || (actualStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus actualStatus = getStatus(contextWrapper);
	    return ((actualStatus == PlaylistStatus.SAVING) || (actualStatus == PlaylistStatus.EXPANDING));
	}

	///////////// Methods Called by Android /////////////
	@Override
    public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent; every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override 
    public void onDestroy() { 
    	// Cancels unfinished work when the service stops, but leaves the loader alone while the
    	// status is SAVING, so a save in progress can finish.
    	if ((status != PlaylistStatus.SAVING)
    			&& (loader != null)
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null)
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. Each LOAD, EXPAND or SAVE branch ends
		// with a status and at least one broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms when absent; createLoadIntent always sets 0.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Make sure the filename is valid
                if ((filename != null)
                        && ! "".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after loading. It comes from the flag set by
                    // onStartCommand or from either helper's own state, and it wins over any
                    // loaded result.
                    if (cancelled 
                            || ((loader != null) && loader.isCancelled()) 
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
                    else {
                    	// If we've loaded successfully, notify listeners
	            		if (playlist != null) {
	            			if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
	            		}
	            		else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);	// Notify listeners that the file could not be loaded
	            		}
                    }
                }
                else {
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
            }

            else if (EXPAND.equals(action)) {
	            // Builds a fuller playlist from currentPlaylist and four track string arrays, then
	            // replaces currentPlaylist and optionally saves it.
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = currentPlaylist;
	            Playlist result = null;
	            if (playlist != null) {
	            	String playlistId = playlist.id;
	            	// String array resource IDs holding the track data
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	        // A null filename passes the emptiness test; savePlaylist then ends with
	    	        // ERROR_SAVING.
	    	        final boolean saveAfterExpand = 
	    	        		!"".equals(filename) 
	    	        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	    	        // This code can take a while to run, so it checks for cancellation
	                // before and afterward, just in case
	    	        if (cancelled) {
	                    // A cancel seen before any work returns at once.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
	    	        else {
	                    if (playlist != null) {
	                        Resources res = getResources();
	                        if (res != null) {
	                            // The new builder is stored in the field so a later CANCEL or
	                            // onDestroy can cancel it.
	                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	                            if (expander != null) {
	                                String[] files = res.getStringArray(filesResId);
	    	    	                String[] titles = res.getStringArray(titlesResId);
	    	    	                String[] descriptions = res.getStringArray(descriptionsResId);
	    	    	                String[] trackTypes = res.getStringArray(trackTypesResId);
	
	    	    	                // Copies the source playlist's title, author, description and
	    	    	                // category into the builder.
	    	    	                expander.name = playlist.title;
	    	    	                expander.author = playlist.author;	
	    	    	                expander.description = playlist.description;
	    	    	                expander.category = playlist.category;

	    	    	                result = expander
	    	    	                        .addTracks(files, titles, descriptions, trackTypes)
	    	    	                        .build();
	                            }
	                        }
	                    }
	                }
	                
	    	        // A builder cancelled during the build takes precedence over any result.
	    	        if ((expander != null) && expander.isCancelled()) {
	    	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
	    	        else {
	    	            if (result != null) {
	    	                setStatus(PlaylistStatus.EXPANDED);
						    // AudioService is notified before currentPlaylist is replaced and
						    // PLAYLIST_EXPANDED is sent.
						    AudioService.onPlaylistExpanded(result);
	                		if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
	    	                // Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners hear
	    	                // of the expansion even if the save fails.
	    	                if (saveAfterExpand) {
	    	                    savePlaylist(result, filename);
	    	                }
	    	            }
	    	            else {
	    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
	    	            }
	    	        }
	            }
	            else {
	                // EXPAND with no current playlist fails at once with no filename or ID.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }

            else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then ends at SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

			else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
	        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL can reach work that
        // onHandleIntent is still doing. It sets the flag, cancels both helpers and calls
        // stopSelf, which leads to onDestroy. The intent is still passed to super.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
