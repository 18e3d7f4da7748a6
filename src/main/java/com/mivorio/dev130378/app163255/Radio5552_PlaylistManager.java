/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through a PlaylistLoader and checks its age. Expanding rebuilds the
 * shared static current playlist from four string-array resources through a PlaylistBuilder.
 * Saving writes the current playlist back through a loader. Each status change goes both into a
 * volatile field and into private SharedPreferences, which readStatus and the isLoading,
 * isExpanding and isSaving helpers read for other components, while cancel requests are caught in
 * onStartCommand on the main thread.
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

public class Radio5552_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; the broadcast helpers copy it into
	 * EXTRA_PLAYLIST_STATUS, and onDestroy checks it so it does not cancel a loader during a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy touch them from the
	 * main thread while onHandleIntent works with them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and by other components; it is replaced when a
	 * load or expand succeeds and is the input for expand and save requests.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFIX = "com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILE_NAME = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_KEY = "com.mivorio.dev130378.app163255.Radio5552.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Used when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = 86400000;// 24 hours

	public Radio5552_PlaylistManager() {
		super("Radio5552_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio5552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		// A maximum age of 0 makes loadPlaylist skip the freshness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Falls back to UNKNOWN when the preference has never been written; otherwise it parses the
	 * enum name that setStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (null != settings && settings.contains(PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(settings.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio5552_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Radio5552_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every broadcast helper has a manager; these broadcasts reach only
		// receivers registered in this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure we're not in the middle of saving the file
		if (this.status != PlaylistStatus.SAVING && null != this.loader
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != this.expander
				&& (this.expander.isPending() || this.expander
						.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one queued intent at a time. ACTION_CANCEL needs no work here because
		// onStartCommand already acted on it before it was queued.
		if (null != intent) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				Playlist playlist = null;
				// A null or empty name ends the request at once as ERROR_LOADING, without creating
				// a loader.
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns. A cancel during loading leaves the status at
				// LOADING and the playlist null, and this branch turns that into CANCELLED_LOADING
				// instead of a not-loaded broadcast.
				if (cancelled || (null != this.loader && this.loader.isCancelled())
						|| (null != this.expander && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// Reached for STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that
					// status so receivers can tell the cases apart.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; without one the request ends as ERROR_EXPANDING.
				Playlist playlistUnexpanded = getCurrentPlaylist();
				String playlistUnexpandedId = null;
				if (null != playlistUnexpanded) {
					playlistUnexpandedId = playlistUnexpanded.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null file name still passes the empty-string test when the flag is set, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistUnexpanded.id);
					return;
				} else if (null != playlistUnexpanded) {
					Resources resources = Radio5552_PlaylistManager.this
							.getResources();
					if (null != resources) {
						// The builder is kept in a field so that a cancel from onStartCommand or
						// onDestroy can reach it while addTracks runs.
						this.expander = new Playlist.PlaylistBuilder(
								playlistUnexpanded.id,
								playlistUnexpanded.title);
						if (null != this.expander) {
							// replaces loaded playlist with the expanded one
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							Playlist.PlaylistBuilder builder = this.expander;
							builder.imageUrl = playlistUnexpanded.imageUrl;
							// These details are copied so the expanded playlist keeps
							// them.
							builder.description = playlistUnexpanded.description;
							builder.info = playlistUnexpanded.info;
							builder.category = playlistUnexpanded.category;

							// The four arrays come from the resource ids in the intent and are
							// passed to addTracks together; id and title were already given to the
							// builder's constructor.
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during addTracks is caught after the build, so a cancelled expansion is
				// never published even when build returned a playlist.
				if (null != this.expander && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistUnexpandedId);
					return;
				}
				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the new playlist before any receiver does, and
					// broadcastPlaylistExpanded then makes it the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistUnexpandedId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// Saves whatever the static current playlist is at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != this.loader) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.expander) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and builder again unless
				// the status is SAVING.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus error = null;
		if (null != this.loader) {
			long loadStart = 0;
			try {
				loadStart = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// For example, a file stamped at 20,000,000 ms and read at 100,000,000 ms is
					// 80,000,000 ms old, within the 86,400,000 default, so it is FRESH. A
					// timestamp later than loadStart gives a negative age and counts as STALE
					// unless maxAgeMillis is 0 or less.
					long modifiedAge = loadStart - this.loader.timestamp;
					if (maxAgeMillis <= 0 || // require freshness?
							(modifiedAge >= 0 && modifiedAge <= maxAgeMillis)) {
						// File isn't too old; use it
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Errors are applied once at the end, so both catch blocks and the failed-load branch
		// share a single setStatus call.
		if (null != error) {
			setStatus(error);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the one from any earlier load. A null
	 * playlist or a null or empty name reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null != this.loader) {
				try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlist, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the stored status is updated before the next
	 * step or broadcast; receivers that call readStatus on receipt therefore see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// Apply the edits!
				editor.commit();
			}
		}
	}

	/**
	 * Sets the static current playlist before sending, so receivers that call getCurrentPlaylist
	 * see the new one; playlist must be non-null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same order as broadcastPlaylistLoaded: the current playlist is replaced before
	 * receivers hear of it.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(Playlist playlist, String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
