/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * through setStatus, which keeps it in memory and also persists it to private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read it without a service instance.
 * The current playlist lives in a static field shared with other code through getLoadedPlaylist
 * and setLoadedPlaylist; LOAD and EXPAND replace it only on success, and SAVE writes it out.
 * CANCEL is handled in onStartCommand on the main thread, where it sets a flag, cancels the active
 * loader or builder and stops the service; onDestroy then cancels any task still running.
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

/**
 * An {@link IntentService} subclass for managing the playlist state via actions that are handled in separate
 * worker threads.
 * 
 * OPERATION INTENTS
 *     ACTION_LOAD: Load a playlist and set it as the currently loaded playlist
 *     ACTION_EXPAND: Expand the currently loaded playlist with tracks from resource arrays (optionally saving it afterwards)
 *     ACTION_SAVE: Save the currently loaded playlist to disk
 *     ACTION_CANCEL: Cancel the current operation and stop the service
 * 
 * Results are reported back through local broadcasts.
 */
public class Radio19987_PlaylistManager extends IntentService {
    
    //// CONSTANTS ////
    // -------------------------------------------------------------------------------------------

    private static final String PREFIX = "com.mivorio.dev130378.app163255.Radio19987.PlaylistManager.";
    
    // Service Manager operation actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL"; // cancel current operation

    // Service Manager broadcasts
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, so receivers can tell a STALE, NOT_FOUND or ERROR_LOADING result
     * apart; cancellations and a missing filename go out as ERROR instead.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Service Manager Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app163255.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // name of custom playlist filename
    /**
     * createLoadIntent puts 0 here, which turns the age check off; a LOAD intent without this
     * extra gets one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // Playlist id (sent in response intent after a playlist is loaded)
    /**
     * Resource ids of string arrays read during EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    //// STATE ////
    // -------------------------------------------------------------------------------------------
    
    // Used to detect and stop task thread when the PlaylistManager Service is stopped
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held in a field so that onStartCommand and onDestroy, on the main thread, can cancel an
     * expansion running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true here, so any LOAD or EXPAND that this instance handles after a cancel
     * reports itself as cancelled.
     */
    private volatile boolean cancelled; // set once a cancel request was received
    /**
     * In-memory copy of the last status written by setStatus. onDestroy reads it to leave a saving
     * loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // maintain state to determine if loader is in middle of processing
    
    /**
     * Static, so it outlives the service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist; // currently loaded playlist

    /** Broadcast manager used to send results back to listeners */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the IntentService with a named worker thread.
     */
    public Radio19987_PlaylistManager() {
        super("Radio19987_PlaylistManager");        
    }
    
    /**
     * Builds a LOAD request. A max age of 0 makes loadPlaylist accept the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio19987_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null if the load was cancelled, failed, was stale or threw.
     * Every outcome except a cancel records a status. On success it also notifies AudioService,
     * but it leaves loadedPlaylist for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader has to live for the life of the service so the thread can be cancelled
        // when the service is stopped.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null)
        {
            PlaylistStatus newStatus;
            try
            {
                // Taken before the load, so the age is measured against the moment loading
                // started.
                long expires = System.currentTimeMillis();

                loader.load(this, filename);
                
                // If load was cancelled or failed do not go on
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    result = null;
                }
                else
                {
                    // Check to see if a STALE playlist was passed in and did not expire
                    expires -= loader.timestamp;
                    // expires now holds the start time minus the loader's timestamp. For example,
                    // with maxAgeMillis 86400000 and a timestamp 90000000 ms before the start,
                    // 90000000 > 86400000, so the playlist is STALE. A timestamp later than the
                    // start gives a negative age, which is STALE as well.
                    if ((maxAgeMillis > 0) && ((expires < 0) || (expires > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                return result;
            }
            catch (FileNotFoundException e) 
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }   

            // Reached only from the catch blocks, because the try block always returns.
            setStatus(newStatus);
        }
        
        return result;
    }
    
	/**
	 * Returns the status last persisted by setStatus from any instance, or UNKNOWN if none was
	 * ever stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name. The preferences name and the key must match setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedStatus = context.getSharedPreferences("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if ((sharedStatus != null) && sharedStatus.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
	}

	/**
	 * The prefix is shared by the action and broadcast names but not by the extras, which use
	 * EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
    
    /**
     * Replaces the shared playlist that EXPAND and SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader wrapping it, moving the status from
     * SAVING to SAVED and broadcasting PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or an IOException instead yields ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
        
            // Reuses the loader field, so onDestroy sees this saving loader. Because the status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            // Do nothing more if not able to save
            try 
            {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);

                // Send broadcast saved
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            String nothing = null;
            broadcastError(filename, nothing);
        }
    }

    /**
     * Updates the in-memory status and persists its name under "STATUS" in the same preferences
     * file that readStatus uses. commit writes synchronously, so a static is* check made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // Save status
        status = newStatus;
        SharedPreferences sharedStatus = getSharedPreferences("com.mivorio.dev130378.app163255.Radio19987.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (sharedStatus != null)
        {
            SharedPreferences.Editor editor = sharedStatus.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and playlist id extras are added only
     * when non-null, so receivers must cope with their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * EXPANDING counts as saving too, whether or not a save after expansion was requested.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
    
    
    //// SERVICE CALLBACKS ////
    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate() 
    {
        super.onCreate();
    	// onCreate runs before any onHandleIntent, so every broadcast sent from the worker thread
    	// finds this set.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending loader as cancelled unless the status is SAVING, so a save in
     * progress is not interrupted. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() 
    {
        // Stop any running loader or builder thread
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {    	
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action))
    		{
    	        setStatus(PlaylistStatus.LOADING);
    	        
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// One day applies only when the intent lacks the extra; createLoadIntent always
    			// supplies 0.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
    			if ((filename != null) && !"".equals(filename))
    			{
    				Playlist result = loadPlaylist(filename, maxAgeMillis);
		            // Checked after the load because a cancel arrives on the main thread while
		            // this thread is busy. Any of the three signals reports CANCELLED_LOADING even
		            // if a playlist was read, and loadedPlaylist is then left unchanged.
		            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
		            {
		                // We were either cancelled or stopped at the request of the user
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                
		                String nothing = null;
						broadcastError(filename, nothing);
		            }
		            else if (result != null)
    				{
    					// Broadcast the loaded playlist
    					if (result != null)
    					{
    				        Intent loaded = new Intent();
    				        loaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
    				        loaded.addCategory(Intent.CATEGORY_DEFAULT);
    				        // loadedPlaylist is replaced only by a successful, uncancelled load.
    				        loadedPlaylist = result;
    				        loaded.putExtra(EXTRA_FILENAME, filename);
    				        loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
    				        broadcastManager.sendBroadcast(loaded);
    					}
    				}
    				else
    				{
                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist recorded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        loaded.putExtra(EXTRA_STATUS, status.name());
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loaded);
    				}
    			}
    			else
    			{
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    String nothing = null;
					broadcastError(filename, nothing);			    
			    }
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
                setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = loadedPlaylist;
                // Captured up front so the later error broadcasts can still name the playlist.
                String playlistUri = playlist != null ? playlist.id : null;
    	    	if (playlist != null)
    	    	{
	                // All four ids must be supplied: a missing extra reads as 0, for which
	                // getStringArray throws Resources.NotFoundException, and nothing here catches
	                // it.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                // Filename used when the playlist is saved after expansion
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, since it is not equal to the empty string;
	                // savePlaylist then rejects it with ERROR_SAVING.
	                boolean bSaveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				    
                    Playlist result = null;
                    
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        String nothing = null;
						broadcastError(nothing, playlist.id);
						return;
                    }
    	    		else if (playlist != null)
    	    		{
    	    	        Resources res = getResources();
    	    			if (res != null)
    	    			{
    	    				// A new builder seeded with the current playlist's id and title. Its
    	    				// metadata is copied from the playlist below, and the tracks from the
    	    				// four arrays are added before build.
    	    				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    	    				if (expander != null)
    	    				{
    			    			String[] files = res.getStringArray(filesResId); 
    			    			String[] titles = res.getStringArray(titlesResId);
    			    			String[] descriptions = res.getStringArray(descriptionsResId);
    			    			String[] types = res.getStringArray(trackTypesResId);
    			    			Playlist.PlaylistBuilder builder = expander;
    			                builder.description = playlist.description;
    			                builder.imageUrl = playlist.imageUrl;
    			                builder.author = playlist.author;
    			                builder.category = playlist.category;
    			                result = builder.addTracks(files, titles, descriptions, types).build();
    	    				}
    	    			}
    	    		}
    	            
    	            // If the expander has been stopped at the request of the user, do not process the result
    	            if ((expander != null) && expander.isCancelled())
    	            {
                        // We were cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        String nothing = null;
						broadcastError(nothing, playlistUri);
    	            }
    	            else
    	            {
    	            	if (result != null)
    	            	{
	    	                // Records EXPANDED, notifies AudioService, broadcasts the new id and
	    	                // then saves if requested. The save moves the status on to SAVING and
	    	                // then SAVED or ERROR_SAVING.
	    	                setStatus(PlaylistStatus.EXPANDED);

	    	                // Let the audio service know the playlist was expanded
                            AudioService.onPlaylistExpanded(result);
	    	                
                            // Deliver expanded result via local broadcast
                            if (result != null)
                            {
                                Intent loaded = new Intent();
                                loaded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the optional save, so a later SAVE also writes
                                // the expanded playlist.
                                loadedPlaylist = result;
                                loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                            
                            if (bSaveAfterExpanding)
                            {
                                savePlaylist(result, filename);
                            }
    	            	}
    	            	else
    	            	{
                            // result is null here when getResources returned null or build
                            // produced nothing.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            
                            // Notify listeners that expanding failed
                            String nothing = null;
							broadcastError(nothing, playlistUri);
    	            	}
    	            }
	            }
                else
                {
                    // No playlist is loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    String nothing = null;
					broadcastError(nothing, nothing);
                }
    		}
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and uses the shared loadedPlaylist; a null one
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
	
	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is still busy. It sets
	 * the flag, marks the loader cancelled, cancels the expander and calls stopSelf, which leads
	 * to onDestroy. The intent still goes to super, which queues it for onHandleIntent, where
	 * CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{    	
    	if (intent != null)
    	{
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    // stop the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    // stop expander thread as soon as possible
                    expander.cancel();
        		
                // Stop the service
        		stopSelf();
            }
    	}

		return super.onStartCommand(intent, flags, startId);
	}

}
