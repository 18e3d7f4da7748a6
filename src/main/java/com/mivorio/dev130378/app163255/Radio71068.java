/*
 * Shows one station's playlist in a list and drives a bound audio service from it. onCreate builds
 * the playlist straight from resource arrays. When those arrays are expandable, it instead asks a
 * playlist manager service for a saved copy and waits for that service's broadcast. onStart binds
 * the audio service and registers three receivers that write playback state, playlist results and
 * ringtone results back into the fields here; onStop saves, unbinds and unregisters them. Taps and
 * menu items become intents to the audio, cache, playlist manager and ringtone services, and
 * background tasks fill a track info dialog through the nested callbacks.
 */
package com.mivorio.dev130378.app163255;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio71068 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means not resolved yet; onCreate fills it from AppNameResolver.resolveId, and it picks
	 * the action bar theme and the app name used in share texts.
	 */
	int actionBarStyle = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	private static boolean enabled = true;

	/**
	 * Shared by all instances; onCreate asks it for the "list" action bar style.
	 */
	private static LayoutStyler styler = new LayoutStyler();

	/**
	 * One Toast that showToast reuses for every mode message, changing only its text.
	 */
	private Toast toast = null;

	// Playlist fields
	Playlist playlist;
	/**
	 * Set by AudioServiceConnection once bound, and cleared on disconnect and in onDestroy; the
	 * code here checks it for null because taps and broadcasts can arrive before binding
	 * completes.
	 */
	AudioService audioService;
	/**
	 * Set only by AudioCacheServiceConnection; while it is null, downloads and deletes fall back
	 * to intents that start AudioCacheService.
	 */
	AudioCacheService cacheService;
	boolean serviceStarted;
	/**
	 * serviceBound is set when the connection arrives and binding when bindService is called;
	 * onStart binds only when both are false, so a bind already in progress is not repeated.
	 */
	boolean serviceBound = false;
	private boolean binding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = false;
	boolean refreshPending = false;

	/**
	 * Built with the activity on its main thread, so runnables posted from info task callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Scroll state read in onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to every list position before it is used as a playlist index.
	 */
	private int listOffset;

	// Action bar stuff
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is wanted before the menu's refresh item exists;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressRequested;
	/**
	 * Whether the options menu keeps its refresh item; it becomes true only for an expandable
	 * playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe an expandable playlist; such a playlist goes through
	 * the playlist manager, is saved in onStop and is picked up again in onRestart.
	 */
	private boolean expandable;
	private int displayRotation = -1;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private PendingTask backgroundTask;
	private Radio71068$AudioServiceReceiver audioReceiver;
	private Radio71068$SetRingtoneReceiver ringtoneReceiver;
	private Radio71068$PlaylistManagerReceiver playlistReceiver;

	private ImageView backgroundView;

	// Player UI elements
	private TextView trackTitle;
	SeekBar seekBar;
	TextView timeCurrent;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Blinks the elapsed time while playback is paused by running FrostingCallback;
	 * pauseCurrentTime starts it and showCurrentTime stops it.
	 */
	BlinkTimer frostingHelper = new BlinkTimer(new FrostingCallback(this));
	
	private View trackInfoView;
	
	// Track info dialog persistent fields
	boolean showingTrackInfo;
	/**
	 * Track info texts survive recreation through the saved instance state so dialog 2 can be
	 * rebuilt; onPrepareDialog hides the row of any text that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Track info dialog volatile fields
	volatile String lastHtml;
	/**
	 * When set, the next populateList with a bound service starts track 0 if the service is
	 * stopped, or paused on another playlist; onCreate clears it.
	 */
	boolean reloadPending;
	private boolean retainingInstance;
	/**
	 * Track whose info is being fetched; saved across recreation so the lookup can resume, and
	 * cleared when a result or error arrives.
	 */
	AudioItem infoItem;
	/**
	 * Running lookup, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask2 infoTask;
	int scrollY; // Scroll position of the track info dialog
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track string.
	 */
	String statusText;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Builds the listening_to share text for one item. With a title, the non-empty artist, album
	 * and year follow in parentheses, separated by commas: title "Song", no artist, album "Live"
	 * and year "1999" give "Song (Live, 1999)". A shareable item then gets its uri after a space.
	 * Without a title the uri stands alone, and a null item or empty uri formats the resource with
	 * an empty string.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String songTitle = "";
		if (audioItem != null)
		{
			songTitle = audioItem.title;
			if (songTitle != null && songTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;

				if (artistValid || albumValid || yearValid)
				{
					String listening = songTitle + " (";
					if (artistValid)
					{
						listening += artist;
						if (albumValid)
						{
							listening += (", " + album);
						}
						if (yearValid)
						{
							listening += (", " + year);
						}
					}
					else if (albumValid)
					{
						listening += album;
						if (yearValid)
						{
							listening += (", " + year);
						}
					}
					else if (yearValid)
					{
						listening += year;
					}
					listening += ")";
					songTitle = listening;
				}

				// Shareable items carry their uri in the text, after a space.
				if (audioItem.isShareable())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}
					songTitle += audioItem.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used, or an empty string when there is none.
				String stream = audioItem.uri;
				if (stream != null && stream.length() > 0)
				{
					songTitle = audioItem.uri;
				}
				else
				{
					songTitle = "";
				}
			}
		}

		return getString(R.string.listening_to, songTitle);
	}

	/**
	 * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
	 * a bound service and otherwise do nothing. Previous and next move the service's track when it
	 * plays this playlist; otherwise they move only this playlist's cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent so the track index in the
				// extra refers to it; without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
				
				intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				Analytics.logEvent("Radio", "Play", "Radio71068");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on another list, only the local current index moves and the list
			// redraws, leaving playback alone.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box)
		{
			// Toggles between the two shuffle modes; the current one comes from the playlist, the
			// service or SEQUENTIAL by default.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat_box)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null playlist or mode counts as
			// OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The item id holds the list position and the group id the action, as set in
	 * onCreateContextMenu. An id of -1 or an unknown group goes to the superclass. Every known
	 * group returns true, even when a null playlist or item made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		int index = item.getItemId();
		if (index != -1)
		{
			index += listOffset;
			switch (item.getGroupId())
			{
			// Track info: stores the item and opens progress dialog 3, whose onPrepareDialog
			// starts the lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						infoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(index);
				Analytics.logEvent("Radio", "Play", "Radio71068");
				break;
			// Groups 11 and 12 download a downloadable item that is not a live stream, 11 with
			// autoplay and 12 without. With the cache service bound the call is direct; otherwise
			// an intent starts the service with the same uri and autoplay flag.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, null);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio71068");
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false, null);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service; there is no intent fallback.
			case 13:
				if (playlist != null)
				{
					if (cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 15:
				playTrack(index);
				Analytics.logEvent("Radio", "Play", "Radio71068");
				break;
			// Groups 16 and 17 pause or stop only when the service holds this playlist and the
			// chosen index is its current track; autoplay is turned off first.
			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = samePlaylist && playlist.isCurrentIndex(index);
						if (isSelectedTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = samePlaylist && playlist.isCurrentIndex(index);
						if (isSelectedTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Sets the cached progress of the chosen uri to 0; if that track is the service's
			// current track on this playlist, the player is reset as well. The list redraws only
			// when one of these ran.
			case 18:
				boolean adapterNeedsUpdate = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = samePlaylist && playlist.isCurrentIndex(index);
						if (isSelectedTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							adapterNeedsUpdate = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							adapterNeedsUpdate = true;
						}
					}
				}
				if (adapterNeedsUpdate)
				{
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Shares the chosen item's listening text as plain text through ACTION_SEND; a missing
			// playlist or item shows a toast instead.
			case 4:
				if (shareContextEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String listeningTo = buildListeningText(audioItem);
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, actionBarStyle));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			// Groups 3, 2 and 1 set the track as alarm, notification sound or ringtone, each only
			// while its flag is on.
			case 3:
				if (alarmEnabled)
				{
					setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1:
				if (ringtoneEnabled)
				{
					setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen, restores the state saved across recreation, and then either asks the
		// playlist manager for the playlist or builds it here.
		super.onCreate(savedInstanceState);

		int layoutId = R.layout.audio_list;
		setContentView(layoutId);
		
		// The player controls come from radio_controls, inflated into the music_controls stub; if
		// inflation gives null, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id given in radio_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView 
				trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// An IllegalArgumentException from parseColor only leaves the title in its
					// default colour.
					try {
						trackTitle.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Do nothing.
					}
				}
			}
		}
		
		// Each button is looked up once, and all three send their clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		Analytics.init(this);

		// Resolved only once; a value set earlier is kept.
		if (actionBarStyle == -1)
		{
			actionBarStyle = AppNameResolver.resolveId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ActionBarHelper.setup(ab, false, styler.getStyle(this, "list"));
			ActionBarHelper.applyTheme(this, ab, actionBarStyle);
		}

		ListView lv = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		View frostingBackground = findViewById(R.id.background_frosting);
		if (frostingBackground != null)
		{
			frostingBackground.setBackgroundColor(0x7F333333);
		}

		boolean initializeTask = false;
		if (savedInstanceState != null)
		{
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			infoItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			
			// A dialog on screen or a lookup in progress makes the load below ignore the saved
			// file's age.
			initializeTask = showingTrackInfo || infoItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved status text goes back into the title view at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Spinner and menu flags from before recreation; the expandable flag may be recomputed
			// below.
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared so that populateList does not start track 0 for this instance.
		reloadPending = false;
		
		// Unless the playlist manager is busy, the expandable state comes from the embedded resources.
		if (!Radio71068_PlaylistManager.isLoadingOrExpanding(this))
		{			
			expandable = Playlist.isExpandable(this, R.array.Radio71068_track_types, R.array.Radio71068_track_files);

			if (expandable)
			{
				refreshNeeded = true;

				// Reload right away while track info is involved.
				long staleness = 86400000L;
				
				if (showingTrackInfo || initializeTask)
				{
					staleness = 0L;
				}
				// Sent as MAX_AGE_MILLISECS: 86400000 ms is 24 × 60 × 60 × 1000, one day, or 0
				// while track info is involved.
				loadPlaylist(staleness);
			}
			else
			{
				// Not expandable: built at once from the file, title, description and type arrays,
				// with the saved shuffle mode, repeat OFF and this class's name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71068/radio_playlist_163255_130378_71068";
				builder.fromResources(this, R.array.Radio71068_track_files, R.array.Radio71068_track_titles, R.array.Radio71068_track_descriptions, R.array.Radio71068_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				populateList(lv);
			}
		}
		else
		{
			// Manager busy: a fresh start still works out expandable so the refresh item appears,
			// while after recreation the saved flags stand; an expansion in progress gets its
			// spinner back.
			if (savedInstanceState == null)
			{
				expandable = Playlist.isExpandable(this, R.array.Radio71068_track_types, R.array.Radio71068_track_files);
				refreshNeeded = expandable;
			}
			if (Radio71068_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentLayout));

		SetupHelper.setup(this);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The items store the list position, not the playlist index, and onContextItemSelected
		// adds listOffset again. Nothing is added when the index is not valid in the playlist.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				int menuId = 6;
				int menuTitleResId = R.string.audio_context_menu_track_info;
				menu.add(menuId, info.position, 0, menuTitleResId);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only where hasTelephony is true, which includes a missing
			// telephony service.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	/**
	 * Dialog 2 shows track info, and its view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog shown during the lookup,
	 * and dialog 0 comes from DialogFactory. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(Radio71068.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Radio71068.this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this));
			dialog = builder.create();

			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item gets a provider and a prepared intent only while sharing is enabled;
		// otherwise it is removed.
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateMenu(inflater, menu);

		// The refresh item stays only for expandable playlists, and a spinner requested before the
		// menu existed starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRequested)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any info lookup and drops the service and background image references; unbinding
	 * happens in onStop, not here.
	 */
	@Override
	protected void onDestroy()
	{
		AdManager.onDestroy(this);
		super.onDestroy();
		
		AudioService as = audioService;
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		
		audioService = null;
		if (backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * A tap plays the row's track; the check only rejects a negative position plus listOffset.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);
			Analytics.logEvent("Radio", "Play", "Radio71068");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * handled and result both mean consumed; only when neither is set do ActionBarHelper and then
	 * the superclass see the item. The shuffle cases set neither, so they are passed on as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		boolean result = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is replaced, so populateList can
			// restore it after the expansion.
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio71068");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			Intent sendIntent = createShareIntent();
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Jumps the list to the service's current track when it plays this playlist; otherwise it
		// shows the no-current-track toast.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService as = audioService;
				if (isPlayingThisPlaylist() && as.hasTrack())
				{
					getListView().setSelection(as.getPlaylist().getCurrentIndex());
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		if (!handled && !result && !ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
		{
			result = false;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Every pause stores the scroll position and player state in preferences.
	 */
	@Override
	protected void onPause()
	{
		AdManager.onPause(this);
		
		super.onPause();
		saveListPosition();
		
		retainingInstance = false;
	}

	/**
	 * Dialog 2 gets its title and shows only the artist, album, year, status and description rows
	 * whose text is non-empty. Dialog 3 starts the lookup for infoItem, and dialog 0 is prepared
	 * by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{		
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Track info
			
			if (showingTrackInfo && trackInfoView != null)
			{
		
				TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tvTitle != null)
				{
					// An empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tvTitle.setText(trackInfoTitle);
					}
					else
					{
						tvTitle.setText(getString(R.string.track_has_no_title));
					}
				}
		
				View heading = null;
				View line = null;
				TextView textView = null;
		
				// The same heading, line and text pattern repeats for each field, and any view
				// missing from the layout is skipped.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
		
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
		
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
		
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
		
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
		
						// The scroll restore is posted so it runs after layout, when the
						// description has a height to scroll.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Getting track info
			AudioItem item = infoItem;
			if (item != null)
			{
				// A live stream is queried with StreamInfoTask only when isNewHtml says its uri
				// differs from lastHtml; otherwise the dialog opens at once with empty stream
				// info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						infoItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					infoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Assets are opened as file descriptors, prefixed with the playlist folder
					// when one is set: folder "radio" and uri "a.mp3" open "radio/a.mp3". Other
					// items are fetched by uri with RemoteInfoTask.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
		
							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException ioex)
						{
							// An asset that cannot be opened still gets a dialog with the
							// playlist's texts, posted so it runs after this prepare call.
							ioex.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With nothing to look up, the progress dialog is removed on a later pass of the
				// message loop.
				if (handler != null)
				{
					handler.post(new NoItemRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if(id == 0){
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, this picks up what the manager finished while the activity was
	 * stopped. An EXPANDED status runs the expansion again, and a SAVED one reloads with the
	 * one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (expandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio71068_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Scroll state from recreation is applied once and then dropped.
		if (listState != null)
		{
			ListView lv = getListView();
			lv.onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.onResume(this);
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the lookup in progress, the dialog texts and scroll, the menu flags
	 * and the status text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		if (infoItem != null)
		{
			outState.putSerializable("GettingTrackInfo", infoItem);
		}
		
		
		outState.putString("LastBad7Html", lastHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{				
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// The scroll offset is written only while the dialog view exists; otherwise
				// onCreate falls back to 0.
				scrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", expandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		AdManager.onStart(this);

		ActionBarHelper.applyTheme(this, getSupportActionBar(), actionBarStyle);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with BIND_AUTO_CREATE; the connection callback, not this call, sets audioService.
		if (!serviceBound && !binding)
		{
			binding = true;

			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
			int playerTypeId = 3; 
			intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", playerTypeId);
			
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only after onStop has cleared it, so repeated
		// starts do not register twice.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Radio71068$AudioServiceReceiver(this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio71068$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio71068$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the state at once in case the service is already bound; a new binding calls
		// updateNowPlaying again when it connects.
		updateNowPlaying();

		Analytics.startSession(this, "Radio");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding.
		if (expandable && !Radio71068_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (backgroundTask != null)
		{
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			binding = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The title and seek bar references are dropped and the time ticker is removed; the views
		// are looked up again on their next use.
		trackTitle = null;
		seekBar = null;
		if (timeCurrent != null)
		{
			timeCurrent.removeCallbacks(timeUpdater);
		}
		// Stops the pause blink and leaves the time visible.
		showCurrentTime();

		hideRefreshProgress();
		
		AdManager.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
		{
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
	 * result to Radio71068_playlist.json. Before that, a playlist built without the arrays, using
	 * the current shuffle mode and repeat OFF, is placed in the manager's static slot. The spinner
	 * shows until the receiver handles the result.
	 */
	final void expandPlaylist()
	{
		Intent expand = new Intent("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71068_PlaylistManager.class);
		
		Playlist newPlaylist;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71068/radio_playlist_163255_130378_71068";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		newPlaylist = builder.build();

		if (newPlaylist != null)
		{
			Radio71068_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71068_track_files);
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71068_track_titles);
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71068_track_descriptions);
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71068_track_types);
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71068_playlist.json");
			expand.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expand);

			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			populateList(listView);
		}
	}

	/**
	 * The shuffle mode comes from the activity's playlist, else from the service, else it is
	 * SEQUENTIAL; with a playlist present, a null shuffleMode is returned as it is.
	 */
	final Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Starts the manager's LOAD of Radio71068_playlist.json with staleness in milliseconds as the
	 * maximum age, 0 for track info and 86400000 otherwise.
	 */
	private void loadPlaylist(long staleness)
	{
		Intent load = new Intent("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.LOAD", null, this, Radio71068_PlaylistManager.class);
		load.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71068_playlist.json");
		load.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
		startService(load);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position that saveListPosition stored. Does nothing when lv is null.
	 */
	void populateList(ListView lv)
	{
		if (lv != null)
		{
			ListAdapter adapter = getListAdapter();
			if (adapter == null)
			{
				
				int layoutId = R.layout.audio_list_row_radio71068;
				adapter = new PlaylistAdapter(this, playlist, layoutId);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter pa = (PlaylistAdapter)adapter;
				if (pa != null)
				{
					pa.setPlaylist(playlist);
				}
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				int listIndex = state.getInt("listIndex", 0);
				int listTop = state.getInt("listTop", 0);
				// A missing listIndex or listTop defaults to 0, the top of the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// A pending reload starts track 0 when the service is stopped, or paused on another
			// playlist, and the flag is then cleared.
			if (reloadPending && playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}

				reloadPending = false;
			}
		}
	}

	/**
	 * True for any non-null value that differs from lastHtml; null is never new.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals( lastHtml );
	}
	
	/**
	 * Clears the lookup first and then posts the display, so the dialog opens on the handler's
	 * thread after the task's callback returns.
	 */
	void showTrackInfo(AudioItem fromItem, StreamInfo info) {
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post( new ShowTrackInfoRunnable( this, fromItem, info ) );
		}
	}

	/**
	 * fromItem must not be null. StreamInfo.empty() is compared by identity and treated like
	 * null info.
	 */
	void setTrackInfo(AudioItem fromItem, StreamInfo info)
	{
		// With stream info, the title puts the song title two line breaks below the track title.
		// The status text lists online state, current and unique listeners, peak, maximum and
		// bitrate, one per line. Artist, album and year are always cleared, and the description is
		// the item's own.
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = fromItem.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = fromItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = fromItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = fromItem.description;
	}

	/**
	 * True only when a cache service is bound and its cached path for a non-empty uri exists on
	 * disk.
	 */
	boolean isCachedFile(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachedPath(uri)).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track if it plays the same list.
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				// A service list that does not match the activity's list passes its current track
				// only if it isSameAs the new one; otherwise the method returns and the service
				// keeps its own list. The service's index is used while it still holds the
				// service's current item; otherwise the item is found by indexOf, then by its uri.
				// An index that is not valid leaves the new list's index unchanged.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					int serviceTrack = serviceList.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem liveItem = audioService.getCurrentItem();
						if (liveItem != null)
						{
							serviceTrack = newPlaylist.indexOf(liveItem);
							if (serviceTrack == -1)
							{
								serviceTrack = newPlaylist.indexOfUri(liveItem.uri);
							}
						}
						else
						{
							serviceTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrack))
					{
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The new list records the service's playback state whether or not an index was
				// carried over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Sets the local current index, then, when the adapter has an item there and the service is
	 * bound, hands the playlist to the service and plays that index. Dropping the title reference
	 * makes updateNowPlaying write the title again.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null)
		{			
			audioService.setPlaylist(playlist);
			
			audioService.playerType = 3;
			
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitle = null;

			// If not yet bound, the play intent is also used to bind, and the connection then
			// updates the display.
			if (!serviceBound)
			{
				binding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Looks the label up on first use; does nothing when the layout has none.
	 */
	void setCurrentTimeText(String text)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}

	/**
	 * Stops the blink and makes the time visible, but only once the label has been looked up.
	 */
	void showCurrentTime()
	{
		if (frostingHelper != null && timeCurrent != null)
		{
			frostingHelper.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void pauseCurrentTime()
	{
		if (frostingHelper != null)
		{
			frostingHelper.start();
		}
	}

	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Puts a spinner in place of the refresh item; before the menu exists it sets
	 * progressRequested so that onCreateOptionsMenu can do it later.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			int actionLayout = R.layout.actionbar_indeterminate_progress;
			refreshItem.setActionView(actionLayout);
			progressRequested = false;
		}
		else
		{
			progressRequested = true;
		}
	}

	/**
	 * Also drops a spinner request made before the menu existed.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		progressRequested = false;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * separate objects, and stores its name under PLAYLIST_MODE. A toast shows only for non-empty
	 * text, so menu items pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
		}

		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Goes through the service's setRepeatMode, sets the local playlist's field and stores the
	 * name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Needs mounted external storage, a valid index and an item that is not a live stream; a
	 * ringtone also needs telephony. The item, the playlist folder and the type go to
	 * SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
	 */
	private void setSoundFromTrack(int index, int type)
	{
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The activity's playlist goes into the manager's static slot before SAVE starts, so the
	 * service writes this list.
	 */
	final void savePlaylistToFile()
	{
		Intent save = new Intent("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.action.SAVE", null, this, Radio71068_PlaylistManager.class);
		save.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71068_playlist.json");
		Radio71068_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Stores the first visible row and its pixel offset for populateList: row 12 scrolled 30 px
	 * above the top gives listIndex 12 and listTop -30. It also stores the playlist's player state
	 * and current track.
	 */
	private void saveListPosition()
	{
		int firstVisible = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					// playerState must not be null here, because name() is called on it.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when a bound service holds a playlist isSameAs this one, whatever its playing state.
	 */
	final boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Names only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track string, plus the uri of a
	 * shareable item. Without a service track it falls back to the local current item's listening
	 * text, and with neither it uses the app name.
	 */
	private Intent createShareIntent()
	{
		String listeningTo = "";
		if (audioService != null && audioService.hasTrack())
		{
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
			{
				listeningTo = getString(R.string.listening_to, track);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isShareable())
			{
				if (listeningTo.length() > 0)
				{
					listeningTo += " ";
				}
				listeningTo += audioItem.uri;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem audioItem = playlist.getCurrentItem();
			listeningTo = buildListeningText(audioItem);
		}

		if (listeningTo.length() == 0)
		{
			String slogan = AppNameResolver.getAppName(this, actionBarStyle);
			listeningTo = getString(R.string.listening_to, slogan);
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return sendIntent;
	}

	/**
	 * Acts only while the service plays this playlist. The title is set only when no title view
	 * reference is held, and the time shows the position, or 0:00 for -1 or no track. While
	 * playing, timeUpdater is posted again after 1000 ms, a loop that runs once a second until
	 * playback stops or onStop removes it.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitle == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int trackPosition = this.audioService.getPosition();
				if (trackPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrent != null)
				{
					timeCurrent.removeCallbacks(timeUpdater);
					timeCurrent.postDelayed(timeUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause only while playing with the service
	 * on this playlist, otherwise play.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		boolean show = false;
		if (playing)
		{
			show = isPlayingThisPlaylist();
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText changes even when the view is missing, so the text still reaches
	 * onSaveInstanceState.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitle == null)
		{
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null)
		{
			trackTitle.setText(title);
		}
	}

	/**
	 * Kept as fields so bind and unbind get the same connection object, and post and
	 * removeCallbacks the same runnable.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

	Runnable timeUpdater = new TimeUpdater(this);

	Runnable checkRingtoneRunnable;

	/**
	 * Takes the bound AudioService. A service that already plays this station's playlist keeps
	 * its copy, which the list then shows; a service without a playlist is handed this one.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Radio71068 activity;

		AudioServiceConnection(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service in serviceRef; a null there returns before any playlist
			// or display update.
			activity.audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
			activity.serviceBound = true;
			if (activity.audioService == null) {
				return;
			}
			// A service playlist isSameAs this one replaces the local object, so both share the
			// service's current index; a null or empty service playlist takes the activity's one.
			if (activity.playlist != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (activity.playlist.isSameAs(servicePlaylist)) {
						activity.playlist = servicePlaylist;
						PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					activity.audioService.setPlaylist(activity.playlist);
				}
			}
			activity.updateNowPlaying();
			// A paused service on this playlist starts the time blink, which updateNowPlaying does
			// not.
			if (activity.isPlayingThisPlaylist() && activity.audioService.isPaused()) {
				activity.frostingHelper.start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService, which then serves downloads and deletes directly.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Radio71068 activity;

		AudioCacheServiceConnection(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
		}
	}

	/**
	 * The time blink while paused: shows and hides the elapsed time on each tick.
	 */
	static class FrostingCallback implements Runnable {
		private final Radio71068 activity;

		FrostingCallback(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			TextView time = activity.timeCurrent;
			if (time != null) {
				// Toggles between VISIBLE and INVISIBLE, which keeps the label's layout space so
				// nothing shifts.
				time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Updates the elapsed time; while playing, updateNowPlaying posts it again a second later.
	 */
	static class TimeUpdater implements Runnable {
		private final Radio71068 activity;

		TimeUpdater(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateNowPlaying();
		}
	}

	/**
	 * A live stream's status page was read (or not): its track info dialog shows. A server
	 * without a status page is not asked again (codes -1 and -3); a network error is.
	 */
	static class MetadataCallback implements StreamInfoTask.ExpandListener {
		private final Radio71068 activity;
		private final AudioItem item;

		MetadataCallback(Radio71068 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo streamInfo) {
			activity.showTrackInfo(item, streamInfo);
		}

		@Override
		public void onError(String html, int errorCode) {
			if (errorCode == -1 || errorCode == -3) {
				activity.lastHtml = html;
			}
		}
	}

	/**
	 * Shows the track info dialog of a live stream once its status is known.
	 */
	static class ShowTrackInfoRunnable implements Runnable {
		private final Radio71068 activity;
		private final AudioItem item;
		private final StreamInfo streamInfo;

		ShowTrackInfoRunnable(Radio71068 activity, AudioItem item, StreamInfo streamInfo) {
			this.activity = activity;
			this.item = item;
			this.streamInfo = streamInfo;
		}

		@Override
		public void run() {
			// The progress dialog goes first and the scroll resets to the top; the Analytics label
			// records whether the uri still differs from lastHtml.
			activity.removeDialog(3);
			activity.setTrackInfo(item, streamInfo);
			activity.scrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info",
					activity.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * A file's tags were read: its track info dialog shows them. Tags that could not be read
	 * count as empty, and an empty title gives the playlist's title.
	 */
	static class TrackInfoCallback implements MetadataListener {
		private final Radio71068 activity;
		private final AudioItem item;

		TrackInfoCallback(Radio71068 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(TrackMetadata metadata) {
			activity.infoTask = null;
			activity.infoItem = null;
			activity.removeDialog(3);
			// A null metadata gives empty strings, but a non-null metadata must carry a non-null
			// title, since length() is called on it.
			String title = metadata != null ? metadata.title : "";
			activity.trackInfoTitle = title.length() > 0 ? title : item.title;
			activity.trackInfoArtist = metadata != null ? metadata.artist : "";
			activity.trackInfoAlbum = metadata != null ? metadata.album : "";
			activity.trackInfoYear = metadata != null ? metadata.year : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.scrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * An asset that could not be opened: the dialog shows the playlist's title and description.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		private final Radio71068 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Radio71068 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.scrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * No track to look up: the progress dialog goes.
	 */
	static class NoItemRunnable implements Runnable {
		private final Radio71068 activity;

		NoItemRunnable(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * OK closes the track info dialog.
	 */
	static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Radio71068 activity;

		TrackInfoOkListener(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back closes the track info dialog.
	 */
	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Radio71068 activity;

		TrackInfoCancelListener(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
	 * request builds a fresh one.
	 */
	static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Radio71068 activity;

		TrackInfoProgressCancelListener(Radio71068 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Without a running task, cancelling leaves infoItem and the dialog as they are.
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
				activity.infoTask = null;
				activity.infoItem = null;
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
	 */
	static class ScrollRunnable implements Runnable {
		private final Radio71068 activity;
		private final ScrollView scrollView;

		ScrollRunnable(Radio71068 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.scrollY);
		}
	}
}
