/*
 * Runs playlist work on a background queue: loading a playlist from a file or URL, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Callers start
 * it with ACTION_LOAD_PLAYLIST, ACTION_EXPAND_PLAYLIST or ACTION_SAVE_PLAYLIST intents, and
 * results go back as local broadcasts. Each step writes a PlaylistStatus to shared preferences, so
 * the static isLoading/isExpanding/isSaving checks can read progress without a service instance.
 * The loaded or expanded playlist is kept in a static field that later expand and save requests
 * read. ACTION_CANCEL is handled in onStartCommand on the main thread, so it can flag running work
 * while the worker thread is busy.
 */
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
import com.mivorio.dev130378.app163255.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, which loads, expands and saves playlists.
 * In response to any method except onHandleIntent(), general logic must run
 * on the main thread. onHandleIntent() is invoked on a background thread.
 */
public class Radio8009_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file where setStatus stores the status under the key "STATUS" and
	 * getStatus reads it back.
	 */
	private static final String PREF_LOADER_STATE = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager";
	/**
	 * Empty string; an empty file name is rejected the same way as null.
	 */
	private static final String NULL_STR = "";

	/**
	 * Broadcast action: The current playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: The current playlist has failed to be loaded for some reason.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: The current playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: The current playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: The current playlist has failed to be loaded, expanded, or saved.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.broadcast.ERROR";

	/**
	 * Action: Load the file or URL provided by the EXTRA_FILENAME extra.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.LOAD";

	/**
	 * Action: Expand the current Playlist using the string arrays given by the EXTRA_FILES_RES_ID,
	 * EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.EXPAND";

	/**
	 * Action: Save the current Playlist to the file provided by the EXTRA_FILENAME extra.
	 */
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.SAVE";

	/**
	 * Action: Cancel the current loading, expanding, or saving operations.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.action.CANCEL";

	/**
	 * Extra: a file name or URL.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";

	/**
	 * Extra: a maximum age in milliseconds. If the loaded playlist is older than this, it is treated as stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra: a resource id of the pre-expansion string array of track file name(s).
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra: a resource id of the pre-expansion string array of track title(s).
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra: a resource id of the pre-expansion string array of track description(s).
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra: a resource id of the pre-expansion string array of track type(s).
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra: a playlist status string representation.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";

	/**
	 * Extra: a flag to say that, after expanding, a playlist should be saved to a file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra: a playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so the broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and by static callers: a successful load or expand replaces it on
	 * the worker thread, and the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
	 * worker thread is using it.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	/**
	 * Set only by ACTION_CANCEL; once true, later load and expand requests on this instance take
	 * their cancelled branches.
	 */
	private volatile boolean cancelled = false;

	public Radio8009_PlaylistManager()
	{
		// The name given to the worker thread.
		super("Radio8009_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 switches off the staleness check in loadPlaylist, so a load started with
	 * this intent is never rejected as STALE.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFile)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio8009_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFile);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the loaded playlist, or null after setting NOT_FOUND, ERROR_LOADING or STALE; a
	 * cancelled load returns null and leaves the status unchanged. On success it sets FRESH and
	 * notifies AudioService before the caller sends its broadcast.
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filenameOrUrl);

				// The cancelled case is checked in the same step, so neither a cancelled nor a
				// failed loader reaches getPlaylist.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return newPlaylist;

				long ageMillis = now - loader.timestamp;
				// Example: now 10,000, loader timestamp 4,000 and max age 5,000 give an age of
				// 6,000, which is over the limit, so the result is STALE. A negative age (a
				// timestamp later than now) also counts as stale.
				if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				newPlaylist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, so receivers of the not-loaded broadcast can
				// tell it apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the status that setStatus last persisted. It returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREF_LOADER_STATE, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app163255.Radio8009.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio8009_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty target sets ERROR_SAVING and sends an error broadcast
	 * instead of writing anything. On success it sets SAVED and sends BROADCAST_PLAYLIST_SAVED
	 * with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filenameOrUrl)
	{
		if (playlist == null || filenameOrUrl == null || NULL_STR.equals(filenameOrUrl))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameOrUrl, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a cancel during saving targets this save loader.
		// onDestroy does not cancel it while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			loader.save(this, filenameOrUrl);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filenameOrUrl);
			broadcastManager.sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameOrUrl, null);
		}
	}

	/**
	 * commit() writes to disk synchronously, so a getStatus call from another component right
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_LOADER_STATE, MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor ed = pref.edit();
		if (ed == null) return;
		ed.putString("STATUS", newStatus.name());
		ed.commit();
	}

	/**
	 * The status extra comes from the status field, so callers set the failure status first and
	 * then call this method.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		// EXPANDING also counts as saving here, because an expand can end with a save.
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, while a pending or running load and any active
		// expansion are cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning()) loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its single worker thread once per queued intent, so load,
		// expand and save requests run one at a time, in the order they arrive.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age is 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filenameOrUrl == null || NULL_STR.equals(filenameOrUrl))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameOrUrl, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filenameOrUrl, maxAge);

				// Checked after loading, because a cancel can arrive from onStartCommand while
				// loadPlaylist is blocking.
				if (!cancelled
						&& !(this.loader != null && this.loader.isCancelled())
						&& !(expander != null && expander.isCancelled()))
				{
					if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_FILENAME, filenameOrUrl);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						// A null result that was not cancelled is reported with the status set in
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filenameOrUrl);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameOrUrl, null);
					return;
				}

			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				String filenameOrUrl = null;
				boolean saveAfterExpanding = false;
				// Expansion always builds on the playlist kept from an earlier load or expand; if
				// there is none, the request ends with ERROR_EXPANDING.
				Playlist playlist = Radio8009_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				// Resource-id extras that were not sent are read as 0.
				int defaultRes = 0;

				if (playlist != null)
				{
					id = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultRes);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultRes);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultRes);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultRes);
					filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes the empty-string test, so a save requested
					// without a file name reaches savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = !NULL_STR.equals(filenameOrUrl)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled)
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new PlaylistBuilder(playlist.id, playlist.title);
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								if (this.expander != null)
								{
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									// Carries the position, shuffle, repeat and player state over
									// from the old playlist, so the expanded playlist keeps the
									// same playback state.
									expander.position = playlist.getCurrentIndex();
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.playerState = playlist.playerState;
									// The four arrays are passed to addTracks together, along with
									// the old playlist's id and title.
									newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel arriving from the main thread during the build is checked before the
				// result is used, and the result is dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static playlist is replaced and the
					// expanded broadcast is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then either SAVED or an error.
					if (saveAfterExpanding) savePlaylist(newPlaylist, filenameOrUrl);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expand stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Radio8009_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, filenameOrUrl);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand(), so nothing is left to do here.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag the loader
			// and expander that the worker thread is using right now. The intent is then queued
			// anyway and handled as a no-op.
			if (Radio8009_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass call queues the intent for onHandleIntent; its return value is returned
		// unchanged.
		return super.onStartCommand(intent, flags, startId);
	}

}
