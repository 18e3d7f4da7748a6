/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread. Each step records a status in a field and in a private SharedPreferences entry, so any
 * component can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * Results go out as local broadcasts carrying a filename, playlist id or status name. The static
 * currentPlaylist holds the last loaded or expanded playlist, and the expand and save actions read
 * it. Cancel intents are handled in onStartCommand on the main thread, which sets the cancelled
 * flag and cancels the live loader and expander while the worker is still busy.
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

public class Radio136545_PlaylistManager extends IntentService
{
	public Radio136545_PlaylistManager() { super("Radio136545_PlaylistManager"); }

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only checks positive
	 * ages, so a file with any timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136545_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. STALE, NOT_FOUND or
	 * ERROR_LOADING records which; a cancel leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long msMaxAge)
	{
		Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can cancel it
        // from the main thread while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
        	return null;
        }
        PlaylistStatus errorStatus = null;
        long msDiff;
        try
        {
        	// The time is read before loading. For example, with msMaxAge 86,400,000 and a
        	// timestamp 90,000,000 ms older, msDiff exceeds the limit and the result is STALE. A
        	// timestamp in the future gives a negative msDiff and is also STALE.
        	long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
            msDiff = currentTime - loader.timestamp;
    		if (msMaxAge > 0L && (msDiff < 0L || msDiff > msMaxAge))
    		{
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
			// Only a load that is neither cancelled, failed nor stale reaches here, and only this
			// path sets FRESH.
			playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
        catch (IOException e)
		{
            e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errorStatus != null)
        {
            setStatus(errorStatus);
        }
        return playlist;
	}

    /**
     * Builds a new playlist that keeps the id, title and metadata of currentPlaylist, with tracks
     * from four string-array resources. Returns null if currentPlaylist or the resources are null.
     * An id that names no array makes getStringArray throw Resources.NotFoundException, and
     * nothing here catches it.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
		Playlist playlist = null;
        if (currentPlaylist != null)
        {
    		Resources resources = getResources();
    		if (resources != null)
            {
                String[] files, titles, descriptions, trackTypes;
                // Stored in the volatile field so a cancel from onStartCommand or onDestroy can
                // reach the build in progress.
                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                if (expander != null)
                {
                	files = resources.getStringArray(filesResId);
                	titles = resources.getStringArray(titlesResId);
                	descriptions = resources.getStringArray(descriptionsResId);
                	trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = currentPlaylist.description;
                    expander.author = currentPlaylist.author;
                    expander.imageUrl = currentPlaylist.imageUrl;
                	expander.category = currentPlaylist.category;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
    		}
        }
        return playlist;
    }
	
	/**
	 * Reads the persisted status, so a caller only needs a Context and no binding. EXPANDING
	 * counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string above begins with this prefix. The EXTRA_ keys do not.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app163255.Radio136545.PlaylistManager.";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers. Successful loads
     * and expansions set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    private volatile boolean cancelled;

	/**
	 * broadcastError and the not-loaded broadcast read this in-memory copy, so setStatus has to
	 * run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// A loader left over from a save is not cancelled. The expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent == null)
		{
			return;
		}
	
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is written before the filename is checked, so pollers see activity from the
			// start. A cancelled load leaves it in place until it is replaced below.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This 24-hour default (86,400,000 ms) applies only when the extra is absent.
			// createLoadIntent always supplies 0.
			final long msMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, msMaxAge);
			// The check runs after the load because a cancel can arrive in the middle of it. The
			// expander test also covers an expander cancelled during an earlier intent in this
			// instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
			}
			if (playlist == null)
			{
	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            // Carries the reason set in loadPlaylist.
	            broadcast.putExtra(EXTRA_STATUS, status.name());
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
	            return;
	        }

	        if (playlist == null)
	        {
	        	return;
	        }
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcast);
		}
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // This local shadows the static field. The static field is updated later through
            // this.currentPlaylist.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // Each resource id falls back to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean doSave = false;
            // A null filename passes this test. If the flag is set, savePlaylist then rejects the
            // name with ERROR_SAVING after the EXPANDED broadcast has gone out.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            {
                doSave = true;
            }
            // The cancel flag is checked before building, and the expander again after, to catch a
            // cancel that lands during the build.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, currentPlaylist.id);
                playlist = null;
                return;
            }
            else
            {
                playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
                return;
            }
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist == null)
            {
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            this.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
            // Saving runs on the same worker thread, right after the broadcast, and moves the
            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (doSave)
            {
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // With no current playlist, or a missing filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        }
	}

    /**
     * Replaces the loader field with one wrapping the playlist. Because the status is SAVING
     * during the write, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            // An IOException from save is logged and turned into ERROR_SAVING plus an error
            // broadcast carrying the filename.
            loader.save(this, filename);
            if (false)
            {
                throw new IOException();
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind the current work. The intent is still passed to super, which queues it for
     * onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (expander != null)
                {
                    expander.cancel();
                }
				// stopSelf leads to onDestroy once the service stops, which cancels the loader and
				// expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

    /**
     * The status extra comes from the current status field. Filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
