/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * in the volatile status field and also commits it to private SharedPreferences, so readStatus and
 * the is… helpers can query progress from any component without a running instance. The static
 * currentPlaylist carries data between requests: a successful load or expand stores it, and expand
 * and save read it, so one of those must run (or setCurrentPlaylist be called) before them. Cancel
 * intents are intercepted in onStartCommand on the main thread, which flags the loader or builder
 * that the worker is using.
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

public class Radio8006_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev130378.app163255.PlaylistManager.extra.";
	private static final String ACTION_PREFIX =
		"com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD     = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE     = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND   = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL   = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME   = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS     = EXTRA_PREFIX + "STATUS";

	/**
	 * Preferences file and key under which the status enum's name() is stored; readStatus turns it
	 * back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.Radio8006.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	// Default maximum age of a loaded playlist = 24 hours
	private static final long DEFAULT_POLL_INTERVAL_MILLISECONDS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance, which may be destroyed between intents, and
	 * stays reachable from the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the in-progress load or build
	 * from the main thread and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared in this class, so after a cancel the load and
	 * expand paths of this instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX are this value followed by "action." and "broadcast.".
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app163255.Radio8006.PlaylistManager.";
	}

	// Creates an Intent that starts the service loading the given file,
	// without any limit on the age of the saved playlist
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio8006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist only if the loader finishes and the saved timestamp is recent enough;
	 * otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status. A
	 * cancelled load returns null without touching status. Example: with maxAge 86,400,000 ms, a
	 * file saved 25 hours ago gives an age of 90,000,000, which is greater than maxAge, so the
	 * result is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist result = null;
		PlaylistStatus errorStatus;

		try
		{
			loader = new Playlist.PlaylistLoader();

			if (null == loader)
				return result;

			// Taken before the read, so the time spent loading doesn't count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);

			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}

			long age = now - loader.timestamp;

			// A maxAge of zero or less accepts any age. A negative age, meaning a timestamp later
			// than now, counts as stale when a limit is set.
			if (maxAgeMilliseconds <= 0  ||  (age >= 0  &&  age <= maxAgeMilliseconds))
			{
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}

			setStatus(PlaylistStatus.STALE);
			return null;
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

		setStatus(errorStatus);
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
	 * Otherwise it wraps the playlist in a loader and writes it, ending in SAVED plus
	 * PLAYLIST_SAVED, or ERROR_SAVING plus an error broadcast. Because status stays SAVING during
	 * the write, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (   null == playlist
			|| null == fileName
			|| "".equals(fileName)  )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (null == loader)
			return;

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (null == prefs)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (null != editor)
		{
			editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());

			editor.commit();
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (null != fileName)
			i.putExtra(EXTRA_FILENAME, fileName);

		if (null != playlistId)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);

		if (null == prefs)
			return result;

		if (prefs.contains(PREFS_PLAYLIST_STATUS))
		{
			String s = prefs.getString(
				PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(s);
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);

		return ps == PlaylistStatus.LOADING
			|| ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);

		return ps == PlaylistStatus.SAVING
			|| ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService needs a public no-argument constructor; the string names its worker thread.
	 */
	public Radio8006_PlaylistManager()
	{
		super("Radio8006_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so no intent can be handled before onCreate
		// has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is marked cancelled unless a save is in progress, so that a
		// write is not cut off; a running or pending build is always cancelled.
		if (   status != PlaylistStatus.SAVING
		    && null != loader)
		{
			if (   loader.isRunning()
				|| loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (null != builder)
		{
			if (   builder.isRunning()
				|| builder.isPending())
			{
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Persisted first, so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			final long maxAge = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DEFAULT_POLL_INTERVAL_MILLISECONDS);

			if (null == fileName  ||  "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist p = loadPlaylist(fileName, maxAge);

			// A cancel can arrive through onStartCommand while the load runs. The builder check
			// also covers a builder left over from an earlier expand in this instance.
			if (   cancelled
				|| (null != loader  &&  loader.isCancelled())
				|| (null != builder  &&  builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so
			// receivers can tell why nothing was loaded.
			if (p == null)
			{
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
				return;
			}

			if (null != p)
			{
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = p;
				i.putExtra(EXTRA_FILENAME, fileName);
				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (null == playlist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
				EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName =
				intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name turns saving off here; a null name passes, and savePlaylist's own
			// check then ends in ERROR_SAVING.
			final boolean saveAfterExpanding =
				(   !"".equals(fileName)
				 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist;
			if (cancelled)
			{
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				expandedPlaylist = null;
				if (null != playlist)
				{
					Resources res = getResources();

					if (null != res)
					{
						builder = new Playlist.PlaylistBuilder(
							playlist.id, playlist.title);

						if (null != builder)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							Playlist.PlaylistBuilder b = builder;
							// The builder constructor takes only id and title, so the remaining
							// metadata is copied across to keep it on the expanded playlist.
							b.imageUrl = playlist.imageUrl;
							b.category = playlist.category;
							b.source = playlist.source;
							b.info = playlist.info;
							expandedPlaylist = b
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
			}

			// Checked before the null-result check, so a build cancelled from onStartCommand is
			// reported as CANCELLED_EXPANDING rather than as an expansion error.
			if (   null != builder
				&& builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (null == expandedPlaylist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Order matters: status becomes EXPANDED and AudioService is notified, then
			// currentPlaylist is replaced and broadcast, and only after that does an optional save
			// move status through SAVING to SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);

			if (null != expandedPlaylist)
			{
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(i);
			}

			if (saveAfterExpanding)
				savePlaylist(expandedPlaylist, fileName);

			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// If no playlist has been loaded, currentPlaylist is null and savePlaylist changes
			// this to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Cancellation must happen here, on the main thread, because the worker handles queued intents
	 * one at a time and would reach a CANCEL only after the current job ended. The intent is still
	 * passed to super, so it is queued and later hits the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (    null != intent
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (null != builder)
				builder.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
