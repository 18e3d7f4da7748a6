/*
 * Shows one station's playlist as a list and drives AudioService playback from it. onCreate either
 * builds the playlist from resource arrays or asks Radio5561_PlaylistManager to load or expand it,
 * and the results come back as broadcasts. onStart binds AudioService and registers three
 * receivers, which onStop undoes. Buttons, list clicks and menus become intents to the services,
 * while the receivers and nested classes write back into the shared package-visible fields. Track
 * info takes two dialogs: dialog 3 shows progress while a task reads metadata, then a callback
 * fills the trackInfo fields and shows dialog 2.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio5561 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sInitialized = true;
	/**
	 * Shared by all instances; onCreate asks it for the "list" action bar style.
	 */
	private static LayoutStyler layoutStyler = new LayoutStyler();
	/**
	 * -1 means not yet resolved. onCreate fills it from AppNameResolver, and it then picks the
	 * action bar theme and the app name used as a share-text fallback.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Default display rotation, recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Null until AudioServiceConnection delivers the service, and again after a disconnect or
	 * onDestroy. The receivers and callbacks read it directly.
	 */
	AudioService audioService;
	/**
	 * Set by CacheServiceConnection. While it is null, the context menu's download and cancel
	 * actions start AudioCacheService with intents instead.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Created on first use and then given new text, so later messages reuse the same toast.
	 */
	private Toast toast = null;
	/**
	 * Set when the binder arrives; cleared on disconnect and in onStop after unbinding.
	 */
	boolean isServiceConnected = false;
	/**
	 * Marks a bindService call in flight, so onStart does not bind twice before the connection
	 * callback sets isServiceConnected.
	 */
	private boolean bindRequested = false;
	/**
	 * Found in onCreateOptionsMenu only when the refresh action is needed; it is null otherwise
	 * and before the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was null. onCreateOptionsMenu replays
	 * it, and it survives recreation through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Comes from Playlist.isExpandable over the track type and file arrays. It chooses between
	 * building the list from resources and going through the playlist manager, and it gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PendingTask loadTask;
	/**
	 * The ringtone, notification and alarm flags gate both the context menu entries and their
	 * handlers; they start false, while sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareActionPresent = false;
	boolean pendingRefresh = false;
	/**
	 * When set, refreshList may start track 0 once and then clears it; onCreate resets it to
	 * false.
	 */
	boolean restorePending;
	/**
	 * ListView scroll state. It is written in onSaveInstanceState, read back in
	 * onRestoreInstanceState, then applied once in onResume and dropped.
	 */
	private Parcelable listState;
	/**
	 * Added to ListView positions to turn them into playlist indexes in the click and context menu
	 * handlers.
	 */
	private int listOffset;
	private boolean stateRetained;
	/**
	 * The item whose track info is being fetched. onPrepareDialog(3) reads it, it is cleared when
	 * a lookup ends or is cancelled, and it is kept across recreation as "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	PendingTask trackInfoLoader;
	/**
	 * The running metadata lookup; cancelled by ProgressCancelListener and by onDestroy.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * May be null: onStop drops it, and only the Stopped branch of the audio receiver looks it up
	 * again.
	 */
	SeekBar seekBar;
	/**
	 * True while dialog 2 shows track info, and cleared by the OK and cancel listeners.
	 * onPrepareDialog(2) fills the views only when it is set. A recreated activity with it set
	 * reloads the playlist with maximum age 0.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is saved on recreation and reapplied by
	 * ScrollToBottomRunnable, and each new lookup result resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the content of dialog 2. setTrackInfo or a metadata callback fills
	 * them, and they are saved across recreation. Apart from the title, a null or empty one hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set by MetadataCallback.onError for codes -1 and -3. isDifferentFromLast compares a stream
	 * uri against it, and a match skips the network lookup.
	 */
	volatile String lastBad7Html;
	/**
	 * The list shown. AudioServiceConnection may swap in the service's copy, and
	 * PlaylistManagerReceiver may swap in the manager's result.
	 */
	Playlist playlist;
	/**
	 * Found lazily by setTimeText; it also hosts the positionUpdater callbacks and the pause
	 * blink.
	 */
	TextView timeCurrentView;
	/**
	 * Found lazily by setTrackTitle and dropped by playTrack and onStop; refreshNowPlaying
	 * rewrites the title only while it is null.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	/**
	 * Last text given to setTrackTitle, even when no view exists; saved as "StatusText" and
	 * compared with the no-track string.
	 */
	String statusText;
	boolean extraFlag = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private Radio5561$AudioServiceReceiver audioServiceReceiver;
	private Radio5561$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio5561$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Runs ProgressListener on each tick. It is started while the service is paused and stopped on
	 * other states and in onStop.
	 */
	BlinkTimer progressController = new BlinkTimer(new ProgressListener(this));
	/**
	 * refreshNowPlaying posts it on timeCurrentView one second ahead, and it calls
	 * refreshNowPlaying back, so updates repeat once per second while playing.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Builds "title (artist, album, year)" from only the parts present, appends the uri of a
	 * shareable item, and wraps the result in the listening_to string. For example, title "Song",
	 * artist "A", year "1999" and no album give "Song (A, 1999)". An untitled item uses its uri,
	 * or "", with no details, and a null item fills the template with "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = item.uri;
				else text = "";
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if (hasYear) text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// Only in the titled branch; an untitled item already shows its uri.
				if (item.isShareable()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Hands a playlist item to SetRingtoneService as a ringtone, notification or alarm sound, and
	 * the outcome arrives later as a broadcast. Checks run in order: storage mounted, playlist
	 * present, valid index and item, not a live stream, and a phone service for ringtones. Each
	 * failure shows a long toast. type must be one of the three RingtoneManager constants, since
	 * getSoundTypeName throws for any other.
	 */
	private void setAsSound(int trackIndex, int type) {
		String ss = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ss)) {
			AudioItem audioItem;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams are refused with a message naming the sound type.
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved "Radio5561_playlist.json" with a maximum age;
	 * callers pass 0 or 24*60*60*1000 = 86,400,000 ms. The answer reaches PlaylistManagerReceiver
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and in the second case it expands the playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.action.LOAD", null, this, Radio5561_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5561_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and later only swaps in the current playlist. It then
	 * restores the scroll position that savePositionState wrote to preferences, or 0 and 0 if
	 * none. A null list view makes it do nothing.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio5561));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// With a pending restore, track 0 starts when the service auto-plays, or when it has a
			// track from a different playlist (&& binds tighter than ||). The flag clears either
			// way.
			if (this.restorePending && playlist != null && audioService != null) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isAutoPlay() || audioService.hasTrack() && !same) this.playTrack(0);
				this.restorePending = false;
			}
		}
	}

	/**
	 * Ends a lookup: clears the task and pending item, then posts ShowTrackInfoRunnable so the
	 * dialog switch runs on the handler's thread rather than inside the callback.
	 */
	void fetchTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new ShowTrackInfoRunnable(this, item, shoutcastInfo));
	}

	// fills the track info fields from the item and, when available, the stream's server statistics
	void setTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
		// A null result, or the StreamInfo.empty() instance compared by reference, gives the plain
		// item title and no statistics.
		if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A known song goes two line breaks below the item title, e.g. "Station" + separator +
			// separator + "Tune".
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The statistics block has one line each for online or offline, current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(shoutcastInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info has no tags, so artist, album and year stay empty and their dialog sections
		// hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * cache path for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	// hands the given playlist to the service, keeping the current track and state of the service's playlist
	void updateServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist oldList = audioService.getPlaylist();
			// A service without a playlist simply takes the new one.
			if (oldList != null) {
				Playlist.prepare();
				// This compares against the activity's field, not the argument. When they do not
				// match and the service list is not the same as the argument either, the method
				// returns and the service keeps its list.
				if (!oldList.matches(this.playlist)) {
					if (!oldList.isSameAs(playlist)) return;
					int index = oldList.getCurrentIndex();
					// The old current index is trusted only when its item equals the service's
					// current item. Otherwise the service item is searched in the new list by
					// item, then by uri; e.g. a track that moved from index 3 to 5 is found at 5.
					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = playlist.indexOf(oldItem);
							if (index == -1) index = playlist.indexOfUri(oldItem.uri);
						} else {
							index = -1;
						}
					}
					// An index that isValidIndex rejects, such as -1, leaves the new list's
					// current index as it was.
					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False for a null uri, so such a stream is never looked up and gets empty info.
	 */
	boolean isDifferentFromLast(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Makes trackIndex current. Only with a bound service does it hand over the playlist with
	 * auto-play off and start the play action for that index. The item comes from the list
	 * adapter, so the adapter must already exist. Clearing trackTitleView makes refreshNowPlaying
	 * write the new title.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		
		AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(trackIndex);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// The play action and target class come from the service instance, with the track
				// index as an extra.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				// Binds when the connection is not up yet; otherwise the controls are refreshed at
				// once.
				if (!isServiceConnected) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.refreshNowPlaying();
				}
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * statusText is updated first, so saved state keeps the text even when the title view is
	 * absent.
	 */
	final void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(s);
	}

	/**
	 * Registers a new named playlist as the manager's current one and asks the manager to fill it
	 * from the track resource arrays and save it afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then. If build returns null,
	 * a toast shows and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Playlist playlist = null;
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio5561_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio5561/radio_playlist_163255_130378_5561";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		playlist = builder.build();
		if (playlist != null) {
			// Set before startService, because the expand intent carries only resource ids and the
			// file name.
			Radio5561_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5561_track_files);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5561_track_titles);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5561_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5561_track_types);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5561_playlist.json");
			// Asks the manager to write the result to the same JSON file that loadPlaylist reads.
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.refreshList(this.getListView());
		}
	}
	
	/**
	 * Shuffle mode by precedence: the activity's playlist, then the service, then SEQUENTIAL.
	 */
	final Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) playlistMode = playlist.shuffleMode;
			else if (audioService != null) playlistMode = audioService.getShuffleMode();
			else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset from the top (0 with no rows), which
	 * refreshList restores. It also stores the playlist's player state by enum name and its
	 * current track. commit writes synchronously.
	 */
	private void savePositionState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The gate for service-side actions and broadcasts: true only with a bound service whose
	 * playlist isSameAs the shown one.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Text precedence: first the service's now-playing text, unless it is empty or the no-track
	 * string, plus the uri of a shareable current item. With no service track, the playlist's
	 * current item goes through getNowPlayingText. Empty text falls back to the app name.
	 */
	private Intent createShareIntent() {
		String text = "";

		String trackName;
		if (audioService != null && audioService.hasTrack()) {
			trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
			&& !trackName.equals(this.getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to, trackName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShareable()) {
				if (text.length() > 0) text += " ";
				text += item.uri;
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
		}
		if (text.length() == 0) {
			// fall back to the title when there is no track text
			trackName = AppNameResolver.getAppName(this, themeId);
			text = this.getString(R.string.listening_to, trackName);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before the menu exists, this only records the request in progressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also drops a pending request, so a later menu creation does not show the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		progressWhenReady = false;
	}

	/**
	 * Syncs the controls with the service only when it plays this playlist. The time shows the
	 * formatted service position, or "0:00" for -1 or no track. While playing, positionUpdater is
	 * removed and reposted one second out, so one update stays queued and the loop repeats.
	 */
	final void refreshNowPlaying() {
		if (audioService != null && this.isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				
				int duration = audioService.getPosition();
				if (duration != -1) setTimeText(TimeFormatter.format(duration));
				else setTimeText("0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(positionUpdater);
						timeCurrentView.postDelayed(positionUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * current-playlist slot, which must be set before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.action.SAVE", null, this, Radio5561_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5561_playlist.json");
		Radio5561_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// AdManager sees the back press before the default handling.
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play starts the playlist's current track, or track 0 with no playlist, after
				// handing the playlist to the service.
				if (audioService != null) {	
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// PLAYER_TYPE 3 is the same value this class assigns to
					// audioService.playerType.
					intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.trackEvent("Radio", "Play", "Radio5561");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this playlist playing, the service moves to the previous track; otherwise
				// only the shown list's current index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split for next, with a MANUAL advance reason on the local list.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				Playlist.ShuffleMode playlistMode;
				// Toggles between SEQUENTIAL and SHUFFLE and announces the change with a toast.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					this.setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					this.setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the ListView position and the group id the action, as
	 * onCreateContextMenu adds them; listOffset turns the position into a playlist index. Each
	 * handled group returns true even when its checks skip the action, and unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem;
			position += listOffset;
			switch (item.getGroupId()) {
				case 1: // set as ringtone
					// The enabled flag is checked again here, not only when the menu is built.
					if (ringtoneEnabled) {
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // set as notification sound
					if (notificationEnabled) {
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // set as alarm sound
					if (alarmEnabled) {
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // share track
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									// fall back to the title when there is no track text
									String trackName = AppNameResolver.getAppName(this, themeId);
									text = this.getString(R.string.listening_to, trackName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // show track info
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							// Dialog 3 shows progress; onPrepareDialog(3) then starts the lookup
							// for pendingTrackItem.
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Live streams and non-downloadable items are skipped.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The direct call passes true where the intent route sends
								// AUTOPLAY true; the plain download case passes false for both.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, null);
								} else {
									Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
									startService(intent);
								}
								Analytics.trackEvent("Radio", "Play", "Radio5561");
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false, null);
								} else {
									Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13: // remove downloaded
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Needs a bound cache service; removal has no intent fallback.
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
					break;
				case 14: // play track
					playTrack(position);
					Analytics.trackEvent("Radio", "Play", "Radio5561");
					break;
				case 15: // view track
					playTrack(position);
					Analytics.trackEvent("Radio", "Play", "Radio5561");
					break;
				case 16: // pause current track
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentTrack;
							// Pause, stop and stop-and-delete act only when the position is the
							// current track of the playlist the service is playing.
							isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17: // stop current track
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentTrack;
							isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					
					break;
				case 18: // stop and delete
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentTrack;
							isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								// For the current track, the player is reset and the cached
								// progress of its uri set to 0. Any other track only has its
								// progress reset, and only with a bound cache service.
								audioService.resetPlayer();
								boolean doRefresh;
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
									doRefresh = true;
								} else {
									doRefresh = true;
								}
								if (doRefresh) {
									PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
									if (adapter != null) adapter.notifyDataSetChanged();
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
									PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
									if (adapter != null) adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19: // cancel download
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Without a bound cache service, the cancel goes out as a DELETE
								// intent.
								audioCacheService.cancelDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		// The control bar is a ViewStub filled with the radio layout; a failed inflate hides the
		// stub.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			controlsView.setInflatedId(View.NO_ID);
			View view = controlsView.inflate();
			if (view == null) {
				controlsView.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)view.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// parseColor throws IllegalArgumentException for a bad string; the default
						// color then stays.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		Analytics.init(this);

		if (themeId == -1) {
			themeId = AppNameResolver.resolveId(this);
		}

		final ListView listView1 = this.getListView();
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, layoutStyler.getStyle(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		this.registerForContextMenu(listView1);

		View image = findViewById(R.id.background_frosting);
		// As an ARGB color, alpha 0x7F (127 of 255) makes the grey about half transparent.
		if (image != null) image.setBackgroundColor(0x7F333333);

		boolean fetchingTrackInfo = false;
		// Restores the track info dialog state and the refresh flags after recreation; a pending
		// item or an open dialog marks a lookup in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			fetchingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved title before any service text arrives.
			if (statusText != null) this.setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		restorePending = false;
		// With the manager idle, an expandable playlist is loaded from the saved file, with
		// maximum age 0 if track info was in progress and 86,400,000 ms otherwise. A fixed
		// playlist is built from resources and shown at once.
		if (!Radio5561_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio5561_track_types, R.array.Radio5561_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				if (showingTrackInfo || fetchingTrackInfo) {
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio5561/radio_playlist_163255_130378_5561";
				builder.fromResources(this, R.array.Radio5561_track_files, R.array.Radio5561_track_titles, R.array.Radio5561_track_descriptions, R.array.Radio5561_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshList(listView1);
			}
		} else {
			// While the manager is loading or expanding, no playlist is built here and the result
			// is left to PlaylistManagerReceiver. A fresh start still works out the refresh flags,
			// and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio5561_track_types, R.array.Radio5561_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Radio5561_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentLayout));

		SetupHelper.setup(this);

		Display target = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (target != null) displayRotation = target.getRotation();
	}

	/**
	 * Adds track info when the row has an item, then the enabled sound and share actions. The item
	 * id is the ListView position without listOffset, which onContextItemSelected adds back. Rows
	 * outside the playlist get no entries, and the ringtone entry also needs a phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				// A row with no item still gets a header, but no info entry.
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1,  info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2,  info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3,  info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4,  info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dialog 0 is the about dialog. Dialog 2 is built on an inflated layout kept in trackInfoView
	 * for onPrepareDialog, and dialog 3 is an indeterminate progress dialog whose cancel aborts
	 * the lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ((int)id) {

//      use a custom layout for the about dialog
			case 0: {
				dialog = DialogFactory.createDialog(this);
				break;
			}
				
//      use a custom layout for the track info dialog
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoPositiveListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
			}
			
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new ProgressCancelListener(this));
				break;
			}
				
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when needed, and a spinner requested earlier is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionPresent) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateMenu(inflater, menu);
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) this.showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running lookup and drops the service reference and the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Plays the tapped row's track; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Radio", "Play", "Radio5561");
		}
		super.onListItemClick(list, v, position, id);
	}

	/**
	 * Items not marked handled here, including both shuffle items, fall through to ActionBarHelper
	 * and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode playlistMode;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before expansion rebuilds the list.
			this.savePositionState();
			this.expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio5561");
			// Logs the refresh both with and without the station label.
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
				
		case R.id.shuffle_mode_on:
			playlistMode = Playlist.ShuffleMode.SHUFFLE;
			this.setPlaylistMode(playlistMode, null);
			break;
		case R.id.shuffle_mode_off:
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setPlaylistMode(playlistMode, null);
			break;
				
		case  R.id.repeat_mode_off:
			if (playlist != null) {
				// Repeat items need a playlist; without one they fall through to the helpers.
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case  R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case  R.id.repeat_mode_all:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case  R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
				// Scrolls to the service's current index only when it plays this playlist and has
				// a track; otherwise a toast says there is no current track.
				if (isPlayingPlaylist() && audioService.hasTrack()) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		
		if (!handled) handled = ActionBarHelper.handleMenuItem(this, item);
		
		if (!handled) handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Saves the scroll and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		AdManager.onPause(this);
		super.onPause();
		savePositionState();
		stateRetained = false;
	}

	/**
	 * For dialog 2, each info section shows its heading, rule line and text only when its string
	 * is non-empty, and the title falls back to a no-title string. For dialog 3, this starts the
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved description scroll is reapplied after layout by posting to
							// the scroll view.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollToBottomRunnable(this, scrollView));
							}
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For dialog 3, a live stream's status is read unless its uri matches lastBad7Html, in
			// which case the dialog opens with empty info. Assets are read through a file
			// descriptor and other items remotely. The outcome reaches MetadataCallback or
			// TrackInfoCallback.
			if (pendingTrackItem != null) {
				AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					boolean showMetadata = audioItem.type.isLiveStream();
					if (showMetadata) {
						if (isDifferentFromLast(audioItem.uri)) {
							pendingTrackItem = audioItem;
							MetadataCallback metadataCallback = new MetadataCallback(this, audioItem);
							trackInfoTask = new StreamInfoTask(metadataCallback);
							((StreamInfoTask)trackInfoTask).execute(new String[]{audioItem.uri});
						} else {
							fetchTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							trackInfoTask = new AssetInfoTask(trackInfoCallback);
							try {
								String filename = audioItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Asset paths include the playlist folder, e.g. folder "radio" and
								// uri "a.mp3" give "radio/a.mp3".
								if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
								AssetFileDescriptor fd = this.getAssets().openFd(filename);
								((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								// An asset that cannot be opened still gets the dialog, with the
								// playlist's title and description.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						} else {
							trackInfoTask = new RemoteInfoTask(trackInfoCallback);
							((RemoteInfoTask)trackInfoTask).execute(new String[]{audioItem.uri});
						}
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and the failure logged.
				if (handler != null) handler.post(new NoItemRunnable(this));
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, re-requests it according to the manager's last status. EXPANDED
	 * expands again, SAVED reloads with a maximum age of 86,400,000 ms, and other statuses request
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio5561_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) this.loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	/**
	 * The list state is only stored here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		stateRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the lookup item, the dialog flag and contents, the refresh
	 * flags and the title text. The list state goes to onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save ListView state
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackItem != null) savedInstanceState.putSerializable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, since bindRequested blocks repeats until onStop. It registers
	 * each receiver not yet registered and refreshes the controls from the service, if one is
	 * known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onStart(this);
		ActionBarHelper.applyTheme(this, this.getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!isServiceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio5561$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio5561$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio5561$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		this.refreshNowPlaying();
		
		Analytics.startSession(this, "Radio");
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is saving or expanding,
	 * cancels loadTask, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio5561_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (isServiceConnected) {
			unbindService(audioConnection);
			isServiceConnected = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			// Stops the position loop and the blink, leaving the time visible.
			timeCurrentView.removeCallbacks(positionUpdater);
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		this.hideRefreshProgress();
		AdManager.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Applies the mode to both the shown list and the service's list, which may be separate
	 * objects. It then stores the mode's name as PLAYLIST_MODE in the shared "AudioActivity"
	 * preferences. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		Playlist playlist;
		if (this.playlist != null) this.playlist.shuffleMode = playlistMode;
		if (audioService != null) playlist = audioService.getPlaylist();
		else playlist = null;
		if (playlist != null) playlist.shuffleMode = playlistMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) this.showToast(message);
	}

	/**
	 * Same pattern for repeat, going through audioService.setRepeatMode and stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) this.showToast(message);
	}

	void setTimeText(String s) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(s);
	}

	/**
	 * Shows pause instead of play only when playing and the service plays this playlist. Any other
	 * case shows play; e.g. a service playing another playlist still shows play.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingCurrent = (isPlaying) && (this.isPlayingPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrent) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrent) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the bound AudioService. A service that already plays this station's playlist keeps
	 * its copy, which the list then shows; a service without a playlist is handed this one.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Radio5561 activity;

		AudioServiceConnection(Radio5561 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder. Its serviceRef may yield null, and then the
			// connection counts as up with no service.
			activity.audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
			activity.isServiceConnected = true;
			if (activity.audioService == null) {
				return;
			}
			if (activity.playlist != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// An empty service playlist counts as none.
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
			activity.refreshNowPlaying();
			// A paused service resumes the time blink.
			if (activity.isPlayingPlaylist() && activity.audioService.isPaused()) {
				activity.progressController.start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.isServiceConnected = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService, which then serves downloads and deletes directly.
	 */
	static class CacheServiceConnection implements ServiceConnection {
		private final Radio5561 activity;

		CacheServiceConnection(Radio5561 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
		}
	}

	/**
	 * The time blink while paused: shows and hides the elapsed time on each tick.
	 */
	static class ProgressListener implements Runnable {
		private final Radio5561 activity;

		ProgressListener(Radio5561 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			TextView time = activity.timeCurrentView;
			if (time != null) {
				time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Updates the elapsed time; while playing, refreshNowPlaying posts it again a second later.
	 */
	static class PositionUpdater implements Runnable {
		private final Radio5561 activity;

		PositionUpdater(Radio5561 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.refreshNowPlaying();
		}
	}

	/**
	 * A live stream's status page was read (or not): its track info dialog shows. A server
	 * without a status page is not asked again (codes -1 and -3); a network error is.
	 */
	static class MetadataCallback implements StreamInfoTask.ExpandListener {
		private final Radio5561 activity;
		private final AudioItem item;

		MetadataCallback(Radio5561 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo streamInfo) {
			activity.fetchTrackInfo(item, streamInfo);
		}

		@Override
		public void onError(String html, int errorCode) {
			if (errorCode == -1 || errorCode == -3) {
				activity.lastBad7Html = html;
			}
		}
	}

	/**
	 * Shows the track info dialog of a live stream once its status is known.
	 */
	static class ShowTrackInfoRunnable implements Runnable {
		private final Radio5561 activity;
		private final AudioItem item;
		private final StreamInfo streamInfo;

		ShowTrackInfoRunnable(Radio5561 activity, AudioItem item, StreamInfo streamInfo) {
			this.activity = activity;
			this.item = item;
			this.streamInfo = streamInfo;
		}

		@Override
		public void run() {
			// Removes progress dialog 3 so a later request creates a fresh one.
			activity.removeDialog(3);
			activity.setTrackInfo(item, streamInfo);
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// The event label depends on isDifferentFromLast for this uri.
			Analytics.trackEvent("Radio", "Show Track Info",
					activity.isDifferentFromLast(item.uri) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * A file's tags were read: its track info dialog shows them. Tags that could not be read
	 * count as empty, and an empty title gives the playlist's title.
	 */
	static class TrackInfoCallback implements MetadataListener {
		private final Radio5561 activity;
		private final AudioItem item;

		TrackInfoCallback(Radio5561 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(TrackMetadata metadata) {
			// Clearing the task first means a later progress cancel finds nothing to cancel.
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.removeDialog(3);
			String title = metadata != null ? metadata.title : "";
			activity.trackInfoTitle = title.length() > 0 ? title : item.title;
			activity.trackInfoArtist = metadata != null ? metadata.artist : "";
			activity.trackInfoAlbum = metadata != null ? metadata.album : "";
			activity.trackInfoYear = metadata != null ? metadata.year : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * An asset that could not be opened: the dialog shows the playlist's title and description.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		private final Radio5561 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Radio5561 activity, AudioItem item) {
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
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * No track to look up: the progress dialog goes.
	 */
	static class NoItemRunnable implements Runnable {
		private final Radio5561 activity;

		NoItemRunnable(Radio5561 activity) {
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
	static class TrackInfoPositiveListener implements DialogInterface.OnClickListener {
		private final Radio5561 activity;

		TrackInfoPositiveListener(Radio5561 activity) {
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
		private final Radio5561 activity;

		TrackInfoCancelListener(Radio5561 activity) {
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
	static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Radio5561 activity;

		ProgressCancelListener(Radio5561 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// With no task left, this listener leaves the dialog alone.
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.pendingTrackItem = null;
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
	 */
	static class ScrollToBottomRunnable implements Runnable {
		private final Radio5561 activity;
		private final ScrollView scrollView;

		ScrollToBottomRunnable(Radio5561 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
