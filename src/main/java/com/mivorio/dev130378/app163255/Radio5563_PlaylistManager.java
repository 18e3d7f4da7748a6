/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private shared preferences. That lets static helpers such as isLoadingOrExpanding read it
 * from any component without the service instance. A successful load or expand stores its result
 * in the static currentPlaylist before broadcasting the playlist id, and SAVE writes whatever
 * currentPlaylist holds at that moment. Cancel intents are caught in onStartCommand on the main
 * thread, which sets the volatile flags that the worker checks after a load or expand finishes.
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

public class Radio5563_PlaylistManager extends IntentService {
    // Broadcast signals
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // name of the shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app163255.Radio5563.PlaylistManager";

    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all service instances and read by callers through
     * getCurrentPlaylist; here it is set only after a load or expand that was not cancelled.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and builder are volatile because onStartCommand and onDestroy mark them cancelled
     * from the main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent; load and expand check it after their work and then report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio5563_PlaylistManager() {
        super("Radio5563_PlaylistManager");
    }

	/**
	 * Sets a max age of 0, which makes loadPlaylist skip the age check and accept a file of any
	 * age; a LOAD intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename){
		Intent i = new Intent(ACTION_LOAD,
							  null,
							  ctx,
							  Radio5563_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns the playlist, or null when the file is stale, missing, failed or cancelled, with the
	 * reason left in status. With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
	 * before now, age exceeds the limit and the result is STALE; a timestamp later than now gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so age is measured from when the request began rather than
				// from when reading ended.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the loader's cancelled
				// state and reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					
						// AudioService is told about the new playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Reads the last status saved in shared preferences
	static PlaylistStatus getStatus(ContextWrapper caller) {
		// Falls back to UNKNOWN when nothing has been stored yet; the stored text is the enum name
		// written by setStatus, so valueOf maps it straight back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;;
		
		SharedPreferences settings = 
				caller.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	private static final String ACTION_PREFIX = 
			"com.mivorio.dev130378.app163255.Radio5563.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev130378.app163255.PlaylistManager.extra.";
			
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	// actions this IntentService can perform
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// the parameters 
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it is used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each of these ends in ERROR_SAVING and an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException. Success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)){
			
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the writer in playlistFile exposes it to onStartCommand and onDestroy;
			// onDestroy leaves it running while status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {	// failed to copy playlist
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				// success
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// error or bad params
		setStatus(PlaylistStatus.ERROR_SAVING);
		//broadcast a not-saved signal
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes before returning, so
	 * getStatus in other components sees the value the worker just set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();		
			}
		}
	}
	
	/**
	 * Sends the current status name plus whichever of filename and playlist id are non-null, so
	 * receivers can tell which request failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist(){
		Playlist p;
		p = currentPlaylist;
		return p;
	}

	/**
	 * These helpers read shared preferences, not the field, so they work without the service
	 * instance and report the last stored state even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts in this class go through this local manager, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file gets written; otherwise a running or pending
		// load is marked cancelled, and so is the builder.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored first so isLoadingOrExpanding reports it while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					//broadcast a not-loaded message
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancel signals drops the result even if loading succeeded, so
				// currentPlaylist keeps its previous value.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					//broadcast a not-loaded message
					broadcastError(filename, null);
					return;			// don't broadcast the playlist or set current playlist
				}
				
				if (playlist != null) {
					// broadcast the loaded playlist
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver that calls getCurrentPlaylist gets the
					// playlist whose id the broadcast names.
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(i);
				} else {
					// broadcast a not-loaded message
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(i);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist playlist = null;
				
				// Expansion builds on the current playlist; its id is kept so the later error
				// broadcasts can name it.
				Playlist oldList = getCurrentPlaylist();
				String oldId = null;
				if (oldList != null) {
					oldId = oldList.id;
				}
				
				// Each extra is a string-array resource id, and the four arrays go together to
				// addTracks.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a filename other than "" and the flag; a null filename passes
				// the first test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename); 
				saveAfterExpanding = saveAfterExpanding 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
				// A cancel that arrived before this intent was handled stops here; with no current
				// playlist, the else branch below reports ERROR_EXPANDING instead.
				if (cancelled && oldList != null) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					//broadcast a not-expanded message
					broadcastError((String)null, oldList.id);
					return;
					
				} else if ( oldList != null ) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the old id and title and copies the description,
						// album, author and image URL, so the expanded list replaces the old one
						// under the same id.
						playlistExpander = new Playlist.PlaylistBuilder(oldList.id, oldList.title);
						
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.description = oldList.description;
							playlistExpander.album = oldList.album;
							playlistExpander.author = oldList.author;
							playlistExpander.imageUrl = oldList.imageUrl;

							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {	// currentPlaylist is null; nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//broadcast a not-expanded signal
					broadcastError((String)null, (String)null);
					return;
				}
				
				// Checked after build, so a cancel from onStartCommand during addTracks discards
				// the result.
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					//broadcast a not-expanded message
					broadcastError((String)null, oldId);
					return;			// don't broadcast the playlist or set current playlist
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					//broadcast playlist expanded
					Intent broadcast = new Intent();
					if (playlist != null) {
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}					
					
					// The save runs on this same worker thread, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//broadcast a not-expanded signal
					broadcastError((String)null, oldId);
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				// Writes currentPlaylist as it stands when this intent is handled; if none is set,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and builder
	 * while the worker is still busy with earlier work. The cancel intent is still passed to
	 * super, and onHandleIntent later treats it as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again if they are still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
