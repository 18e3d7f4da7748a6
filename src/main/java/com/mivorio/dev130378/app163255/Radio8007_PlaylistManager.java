/*
 * Background service that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll progress
 * through readStatus and the isX helpers. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE act on, so a successful LOAD has to come first. CANCEL is intercepted
 * in onStartCommand on the main thread, because queued intents otherwise wait behind the one being
 * handled.
 */
package com.mivorio.dev130378.app163255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev130378.app163255.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app163255.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio8007_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance for as long as the process lives; LOAD and
	 * EXPAND write it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by CANCEL and not cleared for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	public Radio8007_PlaylistManager() {
		super("Radio8007_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the preferences keep whatever was stored
		// until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(LOAD, null, ctx, Radio8007_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when nothing was parsed, leaving a NOT_FOUND, ERROR_LOADING or STALE status. It
	 * also returns null with no status change if the loader was cancelled inside load().
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		this.playlistLoader = new PlaylistLoader();
		if(playlistLoader == null) {
			return null;
		}
		try {
			// Time is taken before load() so the age is measured from when loading began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// A cancelled load returns null without setting a status, and onHandleIntent then
			// reports CANCELLED_LOADING.
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long fileAge = now - this.playlistLoader.timestamp;
			// A zero or negative maxAgeMillis skips the check. For example, with a one-day limit
			// of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, and so is a timestamp
			// later than now.
			if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				Playlist playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent sets it as
				// current and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when the key is absent; stored values always come from setStatus writing
	 * name(), so valueOf sees constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Restore Preferences
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE); 

		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * setStatus and readStatus share this preferences file, which is how a status set on the
	 * worker thread reaches other callers.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev130378.app163255.Radio8007.PlaylistManager";
	private static final String PREFERENCE_STATUS    = "STATUS";

	private static final String ACTION_PREFIX     = "com.mivorio.dev130378.app163255.Radio8007.PlaylistManager.";
	private static final String BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX        = "com.mivorio.dev130378.app163255.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String LOAD            = ACTION_PREFIX + "action.LOAD";
	public static final String EXPAND          = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE            = ACTION_PREFIX + "action.SAVE";
	public static final String CANCEL          = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are sent with LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR      = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoading reports true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME); 
			// Without the extra, loads older than one day are refused.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and takes priority, so a playlist that
				// finished loading just before a cancel is dropped and currentPlaylist stays
				// unchanged.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(null != playlist) {
					if(null != playlist) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist find the new one.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				}
			}
		} else if(EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static is copied once so a later setCurrentPlaylist cannot switch playlists
			// partway through expansion.
			Playlist playlist = currentPlaylist;
			if(null != playlist) {
				final String id          = playlist.id;
				// These four array resource IDs, default 0, supply the string arrays passed to
				// addTracks.
				final int filesId        = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				final int titlesId       = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId   = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
	
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, leaving the decision to the flag;
				// savePlaylist then refuses it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
	
				Playlist expandedPlaylist = null;
				// A cancel that arrived before the builder exists ends the request here without
				// building.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The builder copies id, folder, info, category, image URL and description
						// from the loaded playlist, so the expanded playlist keeps the same
						// details.
						this.playlistExpander = new PlaylistBuilder(playlist.id, playlist.folder);
						if(null != this.playlistExpander) {
							String fileRes[] = resources.getStringArray(filesId);
							String titleRes[] = resources.getStringArray(titlesId);
							String descriptionRes[] = resources.getStringArray(descriptionsId);
							String trackTypeRes[] = resources.getStringArray(trackTypesId);
							this.playlistExpander.info = playlist.info;
							this.playlistExpander.category = playlist.category;
							this.playlistExpander.imageUrl  = playlist.imageUrl;
							this.playlistExpander.description    = playlist.description;
							// Building runs on the worker thread, where a CANCEL handled in
							// onStartCommand can stop it through cancel().
							expandedPlaylist = this.playlistExpander.addTracks(fileRes, titleRes, descriptionRes, trackTypeRes).build();
						}
					}
				}
				// A cancelled builder wins over any result it produced.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, id);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(null != expandedPlaylist) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, id);
				}
			} else {
				// With no current playlist there is no id to report, so both extras are left out.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			}
		} else if(SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; a null playlist or empty name ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if(CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Only a non-null playlist with a non-empty filename is written; a rejected input and an
	 * IOException both fall through to the error status and broadcast below.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and onDestroy leaves it alone while the status
			// is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME,  filename);
				localBroadcastManager.sendBroadcast(i);
				return; // Saved okay, return without sending error broadcast
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING); // Only set error status if playlist save wasn't successful
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field feeds broadcastError and onDestroy, while the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
	
				// Commit the edits!
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so every caller sets the status first.
	 */
	private void broadcastError(final String playlistFilename, final String id) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename != null) {
			i.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if(id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					// The loader is cancelled by setting its state, and the builder through
					// cancel().
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast method uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished load is cancelled on shutdown, except while saving, so a save in progress
		// is not cut off.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
