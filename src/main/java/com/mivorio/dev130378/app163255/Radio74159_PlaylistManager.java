/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a saved playlist file,
 * ACTION_EXPAND builds a full playlist from string-array resources, and ACTION_SAVE writes the
 * last playlist back to a file. Results travel two ways: the static lastPlaylist field holds the
 * playlist in memory, and LocalBroadcastManager intents tell listeners what happened. Each step
 * also writes a PlaylistStatus to SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks work without a service instance. ACTION_LOAD must run before ACTION_EXPAND,
 * because expansion starts from lastPlaylist. ACTION_CANCEL is handled early in onStartCommand, on
 * the main thread, so it can stop work already running on the worker thread.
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

public class Radio74159_PlaylistManager extends IntentService
{

	/**
	 * Returns a fixed prefix that ends in a dot; it is a different string from ACTION_PREFIX,
	 * which builds the ACTION_ constants.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev130378.app163255.Radio74159.PlaylistManager.";
	}

	/**
	 * Keys for intent extras, shared by the request intents and the broadcasts sent back.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers inside this app get
	 * them.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app163255.Radio74159.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio74159.PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio74159.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * onStartCommand and onDestroy run on the main thread and onHandleIntent runs on the worker
	 * thread, so these fields are volatile to make cancellation visible across threads.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and other components can read it through
     * getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

	public Radio74159_PlaylistManager()
	{
		super("Radio74159_PlaylistManager");
	}

	/**
     * Convenience method for building ACTION_LOAD Intents
     *
     * @param filename The filename
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
    	Intent result = new Intent(ACTION_LOAD, null, context, Radio74159_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
        // falls back to a one-day limit.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age, a saved playlist is never stale
		return result;
    }

	/**
	 * Get and return last loaded playlist
	 *
	 * @return the playlist or null
	 */
	static Playlist getLastPlaylist()
	{
		Playlist result = lastPlaylist;
		return result;
	}

	/**
	 * Set last loaded playlist
	 *
	 * @param playlist the playlist
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

    /**
     * Get current status
     *
     * @return status PlaylistStatus - the current status of the load or save operations
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when nothing has been stored yet. Only setStatus writes this key, using
        // name(), so valueOf gets back a real constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

	/**
	 * Store current status
	 *
	 * @param status PlaylistStatus - the current status of the load or save operations
	 */
	private void setStatus(PlaylistStatus status)
	{
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        // commit() writes synchronously, so another component that calls getStatus right after a
        // broadcast sees the new value.
        this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PREF_STATUS, status.name());
				editor.commit();
            }
		}
	}

	/**
	 * Check if expand is in progress
	 *
	 * @return boolean - true if in progress
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if load is in progress
	 *
	 * @return boolean - true if in progress
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// finish with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if save is in progress
	 *
	 * @return boolean - true if in progress
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcast an error with the current status
	 *
	 * @param filename The filename
	 * @param playlistId The playlist ID
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Callers must set the status first, since the status field is the only detail about the
		// error this intent carries.
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Load playlist from file
     *
     * @param filename the filename
     * @param maxAgeMillisecs how many milliseconds before the saved playlist is stale, 0 or less for no limit
     * @return Playlist if loaded, null plus status otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
	        try
	        {
	        	// The time is taken before the load, so the age is measured from the start of the
	        	// request.
	        	long now = System.currentTimeMillis();
			    fileLoader.load(this, filename);
		        if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // Worked example with the default limit of 86,400,000 ms: a file stamped two
                    // hours earlier has an age of 7,200,000 and counts as FRESH. A timestamp in
                    // the future gives a negative age and counts as STALE, unless the limit is 0
                    // or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
		                result = fileLoader.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
		        		// The AudioService callback runs before onHandleIntent sends
		        		// BROADCAST_PLAYLIST_LOADED.
		        		AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
		        }
		        else if (fileLoader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        }
	        catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e){
	        	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}

        return result;
    }

	/**
	 * Save playlist
	 *
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saver goes into the same fileLoader field that loading uses, which is why
            // onDestroy skips loader cancellation while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
	            try
	            {
				    fileLoader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
	            	// The early return skips the error path below. A null or empty filename, a
	            	// null playlist or an IOException all reach ERROR_SAVING and an error
	            	// broadcast.
	            	return;
	            }
	            catch (IOException e){
	            	e.printStackTrace();
	            }
            }
            else {
            	return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager is created here, before any intent reaches onHandleIntent, because every
		// broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // cancel load only if save is not in progress
		if (status != PlaylistStatus.SAVING) {
			// cancel load
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
				// The loader is stopped by setting its state directly, while the expander has a
				// cancel() method.
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel expand
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 1 day
                if (filename != null && !"".equals(filename))
                {
		            playlist = loadPlaylist(filename, maxAgeMillisecs);

			        // Check if cancelled
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
                }
                else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
                }

                if (playlist != null)
                {
	                // Save the last loaded playlist and notify others
	    			if (playlist != null) {
						Intent intent2 = new Intent();
				        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
				        intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before sending, so a receiver that calls
						// getLastPlaylist gets the new playlist.
						lastPlaylist = playlist;
				        intent2.putExtra(EXTRA_FILENAME, filename);
				        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
	    			}
	    			// all done
	    			return;
                }
                else {
					Intent intent2 = new Intent();
			        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status tells receivers why no playlist came back, for example NOT_FOUND,
			        // STALE or ERROR_LOADING, as set by loadPlaylist.
			        intent2.putExtra(EXTRA_STATUS, status.name());
			        intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
					return;
                }
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

                // Expansion depends on an earlier ACTION_LOAD, ACTION_EXPAND or setLastPlaylist.
                // If lastPlaylist is null, the request ends in ERROR_EXPANDING with no playlist
                // ID.
                Playlist playlist = lastPlaylist;

				// Expand playlist
				Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // Each missing resource-ID extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check if cancelled
                    if (cancelled) {
                        // Cancel expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                    }
                    else if (playlist != null) {
						Resources r = getResources();
			            if (r != null) {
			        	    // The builder gets the loaded playlist's id and title, and the lines
			        	    // below copy its description, image, author and info. Only the tracks
			        	    // come from the resource arrays.
			        	    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			        	    if (expander != null) {
						        String[] files = r.getStringArray(filesResId);
						        String[] titles = r.getStringArray(titlesResId);
						        String[] descriptions = r.getStringArray(descriptionsResId);
						        String[] trackTypes = r.getStringArray(trackTypesResId);

						        expander.description = playlist.description;
						        expander.imageUrl = playlist.imageUrl;
				        	    expander.author = playlist.author;
				        	    expander.info = playlist.info;

						        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        	    }
			            }
                    }
                    
			        // Check if cancelled again
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
                    }

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Save the last expanded playlist and notify others
		    			if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
					        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later ACTION_SAVE writes the expanded
							// playlist and not the loaded one.
							lastPlaylist = expandedPlaylist;
					        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
		    			}
                        // savePlaylist then moves the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
			                savePlaylist(expandedPlaylist, filename);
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
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever lastPlaylist holds now; if it is null, savePlaylist reports
		        // ERROR_SAVING.
		        savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)){
			}
		}
	}

	/**
	 * Runs on the main thread as soon as each intent arrives, before it is queued. This lets a
	 * cancel reach a load or expand already running on the worker thread. The cancelled flag is
	 * never reset, so load or expand intents still queued in this instance report a cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel load
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expand
				if (expander != null) {
					expander.cancel();
				}
                // Stop service
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, but the ACTION_CANCEL branch in
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
