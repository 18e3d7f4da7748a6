/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus in shared preferences, so other components read progress through the static
 * readStatus helpers, and each outcome is announced by a local broadcast. The loaded or expanded
 * playlist sits in a static field shared by all three actions, so SAVE and EXPAND need an earlier
 * LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the loader and expander and stops the service.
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

public class Radio71070_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the last status under the key STATUS; setStatus writes it and
	 * readStatus reads it, so both must use this same name.
	 */
	private static final String PREFS = "com.mivorio.dev130378.app163255.Radio71070.PlaylistManager";
	
	/**
	 * Static so it outlives a single service instance within the process: LOAD and EXPAND replace
	 * it, EXPAND and SAVE read it, and EXPAND reports ERROR_EXPANDING when it is null.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate; every broadcast method relies on it, so they only work after the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Load
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Expand
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Cancelled
	private volatile boolean cancelled;
	
	public Radio71070_PlaylistManager()
	{
		super("Radio71070_PlaylistManager");
	}
	
	/**
	 * Create LOAD intent
	 */
	static Intent createLoadIntent(Context context, String sourceFilename)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.LOAD", null, context, Radio71070_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", sourceFilename);
		// Intents built here accept a saved playlist of any age.
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Load previously saved playlist from given filename
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
		// as cancelled from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Get current time
				long currentTimeMillis = System.currentTimeMillis();
				
				// Load playlist
				playlistLoader.load(this, filename);
				
				// Check if playlist is usable
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Age runs from the loader's timestamp to the time taken before the load
					// began; e.g. with the 86400000 ms default, a file stamped 90000000 ms earlier
					// is stale, and with any positive max age a future timestamp is stale too.
					long ageTimeMillis;
					boolean is_fresh = false;
					
					// Calculate age
					ageTimeMillis = currentTimeMillis - playlistLoader.timestamp;
					
					// Global max age set?
					if (maxAgeMillis > 0)
					{
						// Is playlist fresh?
						if (ageTimeMillis >= 0 && ageTimeMillis <= maxAgeMillis)
						{
							is_fresh = true;
						}
					}
					else
					{
						// No expiries
						is_fresh = true;
					}
					
					// Only a fresh file becomes a Playlist and is handed to AudioService; a stale
					// one leaves STALE as the status the not-loaded broadcast carries.
					if (is_fresh)
					{
						// Create playlist
						playlist = playlistLoader.getPlaylist(this);

						// Status
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Status
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// Status
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				// Status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when the file is stale, missing, unreadable, failed or cancelled. On a cancel no
		// status is written here, so it stays LOADING.
		return playlist;
	}
	
	/**
	 * Get status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get saved state
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored text is an enum name written by setStatus; valueOf throws
				// IllegalArgumentException if it matches no constant.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	/**
	 * Playlist prefix
	 */
	public static String getPrefix()
	{
		// Matches the leading part of this service's action strings, e.g. LOAD is this prefix
		// followed by action.LOAD; the extra keys use a different prefix.
		return "com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.";
	}
	
	/**
	 * Set current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		
		// A null playlist, a null or empty filename, or a caught IOException all end in
		// ERROR_SAVING and an ERROR broadcast naming the filename.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Status
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets onDestroy see this loader, but it skips cancelling while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					// Save playlist
					playlistLoader.save(this, filename);
					
					// Status
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					
					saved = true;
				}
				catch (IOException e)
				{
					saved = false;
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			// Status
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast error
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set status and save to preferences
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it to report this status.
		this.status = status;
		
		// Save state
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus already returns the new value when
				// any broadcast sent after this call arrives.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying the status name lets one ERROR receiver tell cancelled loads, expansions and
		// failed saves apart, so callers set the status before calling this.
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Is the playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, not the service field, so any component can ask
		// even while no service instance exists.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running load is marked cancelled, and an unfinished expansion is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist;
			
			if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.LOAD".equals(action))
			{
				// Update status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86400000 ms) when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Load playlist
				if (filename != null && !"".equals(filename))
				{
					// The cancel check that follows comes before the null check, so a cancelled
					// load ends as CANCELLED_LOADING with an ERROR broadcast rather than
					// PLAYLIST_NOT_LOADED.
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Finished loading?
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Assign to property
								currentPlaylist = playlist;
								
								// Broadcast success
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Load failed
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers learn why nothing was loaded.
							broadcastIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId, titlesResId, descrsResId, trackTypesResId;
				boolean saveIt;
				String filename;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
					// Kept so the cancel and error broadcasts below still name the playlist that
					// was being expanded.
					final String original_playlist_id = currentPlaylist.id;
					
					// Get intent parameters
					filesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", 0);
					descrsResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME");
					
					// Check filename
					if ("".equals(filename))
					{
						// Default to not saving
						saveIt = false;
					}
					else
					{
						// An empty filename disables saving; a missing (null) one does not, and
						// savePlaylist then ends in ERROR_SAVING.
						saveIt = intent.getBooleanExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Cancelled?
					if (cancelled)
					{
						// A CANCEL that arrived before expansion began stops here with no playlist
						// built.
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						// Expand
						Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistExpander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy settings from original playlist
								playlistExpander.playerState = currentPlaylist.playerState;
								// Player state, current index, shuffle and repeat modes are copied
								// so the rebuilt playlist keeps the old one's position and modes.
								playlistExpander.position = currentPlaylist.getCurrentIndex();
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;

								playlist = playlistExpander.addTracks(filenames, titles, descrs, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
					// Checked after the build because a CANCEL in onStartCommand can cancel the
					// expander while addTracks or build runs; any built playlist is then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_playlist_id);
					}
					else
					{
						if (playlist != null)
						{
							// Status
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the playlist before the static field is
							// replaced and PLAYLIST_EXPANDED is sent.
							AudioService.onPlaylistExpanded(playlist);

							// Successfully expanded
							if (playlist != null)
							{
								// Assign to property
								Radio71070_PlaylistManager.currentPlaylist = playlist;
								
								// Broadcast success
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (saveIt)
							{
								// Moves the status from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING, with its own broadcast.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// Status
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// Broadcast error
							broadcastError(null, original_playlist_id);
						}
					}
				}
				else
				{
					// No playlist to expand
					
					// Status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast error
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing currently done here (but see onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as CANCEL is sent, instead of waiting in the queue
		// behind the running intent; the flags are volatile so the worker thread sees them.
		if (intent != null && "com.mivorio.dev130378.app163255.Radio71070.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
