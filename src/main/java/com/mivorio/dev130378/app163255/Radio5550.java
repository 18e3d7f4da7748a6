/*
 * A list activity that shows one station's playlist, built from resource arrays, and drives a
 * bound AudioService to play it, with shuffle, repeat, share, track info, ringtone and cache
 * actions. In onCreate the playlist is either built directly from resources or loaded and expanded
 * by the Radio5550_PlaylistManager service; the results come back through PlaylistManagerReceiver.
 * onStart binds the audio service and registers three receivers, and onStop unbinds, unregisters
 * and saves. Activity and service can each hold a Playlist: AudioServiceConnection and
 * syncServicePlaylist reconcile them, and isPlayingPlaylist decides whether service events may
 * touch this UI. For track info, context group 6 sets mPendingTrack and shows dialog 3;
 * onPrepareDialog starts a lookup, and its callback fills the mTrackInfo fields and shows dialog
 * 2.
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

/**
 Audio list activity that plays the Radio5550 playlist.
 */
public class Radio5550 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sRunOnce = true;

	/**
	 * Shared styler that supplies the action bar style named "list" in onCreate.
	 */
	private static LayoutStyler layoutStyler = new LayoutStyler();

	/**
	 * Non-null only between onStart and onStop, which keeps onStart from registering a second
	 * instance.
	 */
	private Radio5550$PlaylistManagerReceiver mPlaylistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private PendingTask infoTask;

	/**
	 * Content view of track info dialog 2. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View mTrackInfoView;

	/**
	 * Vertical scroll of the description in dialog 2. It is reset to 0 whenever a new dialog is
	 * shown and restored by ScrollRestoreRunnable.
	 */
	int mInfoScrollY;

	/**
	 * The mTrackInfo strings are the sections of dialog 2. They are saved in the instance bundle,
	 * and a null or empty value hides its heading, underline and text.
	 */
	String mTrackInfoTitle;

	String mTrackInfoAlbum;

	String mTrackInfoArtist;

	String mTrackInfoYear;

	/**
	 * Multi-line status block built by setTrackInfo for live streams; empty for files.
	 */
	String mTrackInfoShoutcast;

	String mTrackInfoDescription;

	/**
	 * Item whose info lookup is in progress. It is put into the bundle so the lookup can restart
	 * after the activity is recreated.
	 */
	AudioItem mPendingTrack;

	/**
	 * Running lookup task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask2 mGetTrackInfo;

	/**
	 * URI of the last stream whose status lookup failed with code -1 or -3, written by
	 * MetadataCallback and compared by hasNewTrackHtml. It survives recreation through the bundle.
	 */
	volatile String mLastBad7Html;

	/**
	 * True when the resources call for expansion by the playlist manager. The playlist is then
	 * loaded, expanded and saved through that service, and onStop and onRestart act on it.
	 */
	private boolean mPlaylistExpandable;

	boolean mNeedsSelectionRestore;

	private boolean mRetainingInstance;

	/**
	 * List view state from the bundle. onResume applies it once and then clears it.
	 */
	private Parcelable mListState;

	/**
	 * Refresh menu item, or null when the menu has none. showProgressIndicator swaps its action
	 * view for a spinner.
	 */
	private MenuItem mRefreshItem;

	/**
	 * Set when progress was requested before the refresh item existed, so onCreateOptionsMenu
	 * shows it once the item is created. It is also saved in the bundle.
	 */
	private boolean mProgressVisible;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists.
	 */
	private boolean mNeedsRefresh;

	/**
	 * True while dialog 2 is meant to be shown; cleared by its OK button or by back.
	 */
	boolean mShowingTrackInfo;

	/**
	 * Added to list positions to turn them into playlist indices in the click, context-menu and
	 * context-action handlers.
	 */
	private int playlistOffset;

	/**
	 * The activity's playlist. It may be replaced by the service's copy on connection, or by the
	 * manager's playlist when one is loaded or expanded.
	 */
	Playlist mPlaylist;

	PendingTask mPendingLoader;

	/**
	 * Looked up lazily by resetProgress and cleared in onStop, so after a restart it is found
	 * again before use.
	 */
	SeekBar mSeekBar;

	TextView mTimeView;

	private TextView mTitleView;

	/**
	 Album art attached to this view.
	 */
	private ImageView mAlbumArtView;

	private ImageButton mPlayButton;

	private ImageButton mPauseButton;

	private ImageButton mStopButton;

	/**
	 * Last title text, kept so a re-fetched title view can show it. It is saved in the bundle and
	 * compared with the "no track" string by the receiver.
	 */
	String mStatusText;

	/**
	 * Bound audio service. It is null before connection, after a disconnect and after onDestroy,
	 * so every use checks it first.
	 */
	AudioService mAudioService;

	private Radio5550$AudioServiceReceiver mAudioReceiver;

	boolean audioBound;

	/**
	 * Bound cache service. While it is null, the cache actions are sent as startService intents to
	 * AudioCacheService instead.
	 */
	AudioCacheService mCacheService;

	private Radio5550$SetRingtoneReceiver mRingtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameResolver, and it themes the action
	 * bar and names the app in share text.
	 */
	int colorScheme = -1;

	/**
	 * The requested player type. Defaults to STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 A Toast for user notifications.
	 */
	private Toast mToast = null;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	boolean mServiceBound = false;

	/**
	 * Set when a bind is started, so that onStart and playTrack do not bind again while a
	 * connection is pending. It is reset in onStop.
	 */
	private boolean mBindRequested = false;

	/**
	 * This flag and the next three gate the matching context menu entries and their actions:
	 * ringtone, notification sound, alarm and share.
	 */
	private boolean mRingtoneAllowed = false;

	private boolean mNotificationAllowed = false;

	private boolean mAlarmAllowed = false;

	private boolean mShareAllowed = true;

	/**
	 Indicator that the share icon should be visible.
	 */
	private boolean mShareVisible = false;

	boolean mGotInfo = false;

	/**
	 * Created with the activity, so the runnables it posts run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection mAudioConnection = new AudioServiceConnection(this);

	private ServiceConnection mCacheConnection = new CacheServiceConnection(this);

	/**
	 * Blink timer whose ticks toggle the elapsed-time view. It is started while paused and stopped
	 * by stopTimeBlink.
	 */
	BlinkTimer visibilityHelper = new BlinkTimer(new TimeBlinkCallback(this));

	/**
	 * Re-posted one second ahead by updatePlaybackUi while the service plays, which makes the time
	 * advance.
	 */
	Runnable mTimeUpdater = new TimeUpdater(this);

	/**
	 * Builds the "listening to" text for the given item from its title, album,
	 * artist and year, or from its URI if it has no title.
	 * 
	 * @param item the audio item
	 * @return the "listening to" text
	 */
	private String describeTrack(AudioItem item) {
		// A null item gives an empty description, which is then wrapped in the listening_to format
		// like any other.
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.title;
			// Untitled items fall back to their URI alone; the album, artist and year part and the
			// appended share URI are added only when there is a title.
			if (trackDescription == null || trackDescription.length() <= 0) {
				trackDescription = item.uri;
				if (trackDescription != null && trackDescription.length() > 0) {
					trackDescription = item.uri;
				} else {
					trackDescription = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumDefined = album != null && album.length() > 0;
				boolean artistDefined = artist != null && artist.length() > 0;
				boolean yearDefined = year != null && year.length() > 0;
				// The first defined field opens the parentheses and later ones follow a comma.
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)".
				if (albumDefined || artistDefined || yearDefined) {
					trackDescription += " (";
					if (albumDefined) {
						trackDescription += album;
						if (artistDefined) {
							trackDescription += ", " + artist;
						}
						if (yearDefined) {
							trackDescription += ", " + year;
						}
					} else if (artistDefined) {
						trackDescription += artist;
						if (yearDefined) {
							trackDescription += ", " + year;
						}
					} else if (yearDefined) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.isShareable()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackDescription);
	}


	/**
	 Creates a ringtone, notification sound, or alarm from the selected item.
	 @param position The position in the file list of the file to make into a ringtone.
	 @param type Indicates whether the resulting sound should be a ringtone, notification, or alarm.
	 */
	private void setAsSound(int position, int type) {
		// Each failure path shows a long toast. Only the final branch hands the work to
		// SetRingtoneService, whose outcome is broadcast back to SetRingtoneReceiver.
		String sd = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sd)) {
			if (this.mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(position)) {
					item = mPlaylist.getItem(position);
				}
				if (item != null) {

					// Live streams cannot become sounds. A ringtone is also refused on a device
					// that hasPhone reports as having no phone.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist's asset folder and the RingtoneManager type
						// travel as extras to the service.
						Intent downloadIntent = new Intent(this,
								SetRingtoneService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM",
								item);
						downloadIntent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
								this.mPlaylist.folder);
						downloadIntent.putExtra(
								"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(downloadIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage is not ready.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 Loads the saved playlist.
	 @param maxAgeMillisecs The maximum age of a saved playlist that will be accepted.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager service to read the saved JSON playlist. The answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
		Intent playlistIntent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.LOAD", null,
				Radio5550.this,
				Radio5550_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
				"Radio5550_playlist.json");

		// onCreate passes 86400000 ms (24 hours), or 0 when track info was showing or pending;
		// onRestart passes 86400000.
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(playlistIntent);
	}

	/**
	 * Updates this activity's adapter to show the set of songs in the current
	 * playlist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter with this station's row layout; later calls only
			// give the existing adapter the current playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_radio5550));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}

			// Restores the first visible row and its pixel offset written by savePlaybackState;
			// both default to 0, meaning the top of the list.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int scrollIndex = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(scrollIndex, top);
			}

			// With the restore flag set, track 0 starts when the service is in autoplay or is
			// stopped on some other playlist. The flag is cleared either way.
			if (mNeedsSelectionRestore && mPlaylist != null && mAudioService != null) {
				boolean isServicePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isAutoPlay()
						|| (mAudioService.isStopped() && !isServicePlaylist)) {
					playTrack(0);
				}
				mNeedsSelectionRestore = false;
			}
		}
	}

	void fetchTrackInfo(AudioItem item, StreamInfo info) {
		// The task and item are cleared first, so a later onSaveInstanceState does not persist a
		// finished lookup. Showing the dialog is then deferred to the handler.
		mGetTrackInfo = null;
		mPendingTrack = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(Radio5550.this, item,
					info));
		}
	}

	/**
	 * Stores the track info of the given item, and the Shoutcast details if
	 * any, for the track info dialog.
	 */
	void setTrackInfo(AudioItem item, StreamInfo info) {
		// StreamInfo.empty() is compared by identity, so only that exact instance counts as "no
		// stream data". item must not be null.
		if (info != null && info != StreamInfo.empty()) {
			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song. Example: "Station" and "Tune" give "Station", empty line, "Tune".
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				mTrackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				mTrackInfoTitle = item.title;
			}
			// Five lines: online or offline (any non-zero online counts as online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			mTrackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			mTrackInfoTitle = item.title;
			mTrackInfoShoutcast = "";
		}
		// Streams have no artist, album or year here, so those sections of dialog 2 hide.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Sets the playlist mode on the activity's and the service's playlists
	 * and saves it to the preferences.
	 * 
	 * @param mode The new playlist mode.
	 * @param description Description to be displayed with a Toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
			String description) {

		// Both the activity's and the service's playlists get the mode, because they can be
		// separate objects.
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
		}

		Playlist serviceList = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		// Stored under PLAYLIST_MODE in a named preferences file, which is separate from the
		// getPreferences file that holds scroll state.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save the value for next time.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// A null description, as the options menu passes, changes the mode without a toast.
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, and saves it to
	 * the preferences.
	 * 
	 * @param repeatMode The mode to change to.
	 * @param description Description to be displayed with a Toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String description) {
		// The service takes the mode through its setter while the playlist field is set directly;
		// both are needed because the two playlists can differ.
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}

		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}
	   // Saved under REPEAT_MODE in the same named preferences file as the shuffle mode.
	   SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity",
			   Context.MODE_PRIVATE);
	   if (prefs != null) {
		   SharedPreferences.Editor editor = prefs.edit();
		   if (editor != null) {
			   // Save the value for next time.
			   editor.putString("REPEAT_MODE",
					   repeatMode.name());
			   editor.commit();
		   }
	   }
	   
	    if (description != null && description.length() > 0) {
	    	showToast(description);
	    }
	}

	/**
	 * Display a pause button if this activity's playlist is playing;
	 * otherwise display a play button.
	 * 
	 * @param isPlaying
	 *            indicator that the service is playing a song.
	 * 
	 */
	void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button appears only when the service plays and its playlist is this
		// activity's. Exactly one of play and pause is visible whenever both views are found.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (isPlaying) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (isPlaying) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tells whether the cached copy of the given URI exists.
	 */
	boolean isCached(String uri) {
		// Requires a bound cache service and a non-empty URI; the file is checked at the path the
		// service derives for that URI.
		return mCacheService != null && uri != null && uri.length() > 0
				&& new File(mCacheService.getCachedPath(uri)).exists();
	}

	boolean hasNewTrackHtml(String html) {
		// With no recorded failure, any non-null URI counts as new; a URI equal to the last failed
		// one does not.
		return html != null && (!html.equals(mLastBad7Html));
	}

	/**
	 * Plays the track at the specified index in the list.
	 * 
	 * @param index The position in the list of the track to be played.
	 */
	void playTrack(int index) {

		// The index refers to both the playlist and the adapter, so they must hold the same items;
		// getListAdapter must already be set.
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}

		AudioItem track = (AudioItem) getListAdapter().getItem(index);

		if (track != null && mAudioService != null) {
			// The service gets this playlist with autoplay off, then a play intent carrying the
			// chosen index as TRACK_INDEX.
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);

			Intent soundIntent = new Intent(mAudioService.getPlayAction(),
					null, this, mAudioService.getClass());
			soundIntent.putExtra(
					"com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);

			startService(soundIntent);

			// Dropping the cached title view makes updatePlaybackUi look it up again, which is the
			// only case in which that method sets the title from the service.
			mTitleView = null;

			// If not yet bound, the play intent doubles as the bind intent, and onServiceConnected
			// refreshes the views once connected.
			if (!mServiceBound) {
				mBindRequested = true;
				/*
				 * onServiceConnected will get called, which will update the views.
				 */
				bindService(soundIntent, mAudioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Keeps the service's playlist in step with the given playlist and hands
	 * the playlist to the service.
	 */
	void syncServicePlaylist(Playlist playlist) {
		// Hands the playlist to the service after carrying over the service's current track.
		// Nothing is handed over when the service holds a different playlist.
		if (mAudioService != null && playlist != null) {
			Playlist serviceList = mAudioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list does not match mPlaylist but is the same playlist as the
				// argument, its current item is located in the new list. The service index is
				// trusted only if it points at the service's current item; otherwise the item is
				// searched for, then its URI.
				if (!serviceList.matches(mPlaylist)) {
					if (!serviceList.isSameAs(playlist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem serviceItem = mAudioService.getCurrentItem();
						if (serviceItem != null) {
							index = playlist.indexOf(serviceItem);
							// Example: the service index is -1 and its current item is absent by
							// identity but its URI sits at position 4, so the new playlist's
							// current index becomes 4. When nothing is found, the index stays -1
							// and is not applied.
							if (index == -1) {
								index = playlist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so savePlaybackState records the real state.
				playlist.playerState = mAudioService.getState();
			}
			// Also reached when the service has no playlist, which gives it this one.
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}

	/**
	 Shows a toast with the given text, reusing the same Toast.

	 @param string The text of the message for the toast.
	 */
	private void showToast(String string) {
		// One Toast is reused, so rapid mode changes replace the shown text instead of queueing
		// toasts.
		if (string != null && string.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(string);
				mToast.show();
			}
		}

	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three RingtoneManager types have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	void setCurrentTime(String currentTime) {
		if (mTimeView == null) {
			mTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeView != null) {
			mTimeView.setText(currentTime);
		}

	}

	/**
	 * Sets the text of track title. We store the text so that in case we reload the view,
	 * the text will still be there.
	 * @param text The text to set the view to.
	 */
	final void setTrackTitle(String text) {
		// The text is stored before the view lookup, so it survives even when the view is not
		// available yet.
		mStatusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	/**
	 * Builds a new playlist descriptor and launches the service that will
	 * expand and save the playlist, showing a progress indicator meanwhile.
	 */
	final void expandPlaylist() {
		// Builds an empty descriptor with the same name, source, repeat mode and id as the list
		// onCreate builds directly. The manager service then fills in the items.
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio5550_PlaylistManager.class);

		Playlist playlist;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio5550/radio_playlist_163255_130378_5550";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		playlist = builder.build();
		if (playlist != null) {
			// The descriptor goes through the manager's static holder. The four resource arrays
			// tell the service where the items come from, and it saves to the JSON file after
			// expanding.
			Radio5550_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5550_track_files);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5550_track_titles);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5550_track_descriptions);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5550_track_types);
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5550_playlist.json");
			intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showProgressIndicator();
		} else {
			// If the builder returns null, the list is refreshed with whatever mPlaylist already
			// holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			// Precedence: the activity's playlist, then the service's shuffle mode, then
			// SEQUENTIAL when neither is available.
			if (mPlaylist != null) {
				mode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list scroll position and the playlist's state and current
	 * track to the preferences.
	 */
	private void savePlaybackState() {
		// Records the first visible row and its top pixel offset (0 when no row is laid out),
		// which updateListAdapter reads back.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// Save the current playlist item and scroll state.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (mPlaylist != null) {
					// mPlaylist.playerState must be non-null here, because its name is stored
					// alongside the current index.
					editor.putString("playerState", mPlaylist.playerState.name());
					editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// The guard used throughout: true only when a bound service holds a playlist that isSameAs
		// this activity's.
		return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
	}

	void stopTimeBlink() {
		// Makes the time visible again so a stopped blink cannot leave it hidden; nothing happens
		// before the time view is known.
		if (visibilityHelper != null && mTimeView != null) {
			visibilityHelper.stop();
			mTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhone() {
		TelephonyManager phoneService = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		return phoneService == null
				|| phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Intent createShareIntent() {
		
		String message = "";
		
		// Precedence: the service's now-playing text plus a shareable item's URI, then the
		// playlist's current item through describeTrack, then a plain "listening to" with the app
		// name.
		if (mAudioService != null && mAudioService.hasTrack()) {
			String streamTitle = mAudioService.getNowPlayingText();
			// The "no track" placeholder is not shared as a title, but a shareable item's URI can
			// still make up the message by itself.
			if (streamTitle != null && streamTitle.length() > 0
					&& !streamTitle.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, streamTitle);
			}
			AudioItem item = mAudioService.getCurrentItem();
			if (item != null && item.isShareable()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
			AudioItem item = mPlaylist.getCurrentItem();
			message = describeTrack(item);
		}
		
		if (message.length() == 0) {
			message = getString(R.string.listening_to, AppNameResolver.getAppName(Radio5550.this, colorScheme));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		
		return intent;
	}

	private void showProgressIndicator() {
		// If the menu has not created the refresh item yet, the request is remembered, and
		// onCreateOptionsMenu calls this again once the item exists.
		if (mRefreshItem != null) {
			mRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			mProgressVisible = false;
		} else {
			mProgressVisible = true;
		}
	}

	void resetProgress() {
		// Shows zero progress and "0:00"; the seek bar is looked up if onStop cleared it.
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	final void hideProgressIndicator() {
		// Also clears any pending request, so a later menu creation shows no spinner.
		if (mRefreshItem != null) {
			mRefreshItem.setActionView(null);
		}
		mProgressVisible = false;
	}

	final void updatePlaybackUi() {
		// Does nothing unless the service is playing this activity's playlist.
		if (mAudioService != null && isPlayingPlaylist()) {
			if (mAudioService.hasTrack()) {
				// The title is refreshed from the service only when no title view is cached, which
				// is the case after playTrack or onStop.
				if (mTitleView == null) {
					setTrackTitle(
							mAudioService.getNowPlayingText());
				}

				int position = mAudioService.getPosition();
				// A position of -1 means none is known and shows as "0:00".
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (mAudioService.isPlaying()) {
					if (mTimeView != null) {
						// Removing before posting keeps a single pending updater. TimeUpdater
						// calls back here, which gives a once-a-second loop that stops when the
						// service stops playing.
						mTimeView.removeCallbacks(mTimeUpdater);
						mTimeView.postDelayed(mTimeUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	final void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.action.SAVE", null, this,
				Radio5550_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
				"Radio5550_playlist.json");

		// The manager reads the playlist from its static holder, so it is set before the SAVE
		// intent starts.
		Radio5550_PlaylistManager.setCurrentPlaylist(mPlaylist);

		startService(playlistIntent);
	}

	void startTimeBlink() {
		if (visibilityHelper != null) {
			visibilityHelper.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and starts it at the current index, or at 0
			// without a playlist.
			if (id == R.id.play) {

				if (mAudioService != null) {

					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;

					Intent soundIntent = new Intent(mAudioService.getPlayAction(),
							null, this,
							mAudioService.getClass());
					soundIntent.putExtra(
							"com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
							mPlaylist != null ? mPlaylist.getCurrentIndex()
									: 0);
					soundIntent.putExtra(
							"com.mivorio.dev130378.app163255.extra.PLAYER_TYPE",
							3);

					startService(soundIntent);

					Analytics.trackEvent("Radio", "Play", "Radio5550");
					
				}

			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					Intent soundIntent = new Intent(
							mAudioService.getPauseAction(), null,
							this, mAudioService.getClass());
					startService(soundIntent);
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					Intent soundIntent = new Intent(
							mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(soundIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise only the local current index moves and the rows redraw.
				if (isPlayingPlaylist()) {
					Intent soundIntent = new Intent(
							mAudioService.getPreviousAction(), null, this,
							mAudioService.getClass());
					startService(soundIntent);
				} else if (mPlaylist != null) {
					mPlaylist.previous();
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent soundIntent = new Intent(
							mAudioService.getNextAction(), null,
							this, mAudioService.getClass());
					startService(soundIntent);
				} else if (mPlaylist != null) {
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles shuffle based on the effective mode from getPlaylistMode and announces
				// the result in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
				// missing mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null
						? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					// Repeat current song
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			} 
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = false;

		final int index = item.getItemId();

		// onCreateContextMenu used the list position as the item id and the action as the group
		// id, so the id selects the row and the group selects the action.
		if (index != -1) {
			// The offset converts the list position into a playlist index, as in onListItemClick.
			final int position = playlistOffset + index;
			switch (item.getGroupId()) {
			case 1:
				if (mRingtoneAllowed) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (mNotificationAllowed) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (mAlarmAllowed) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: {
				if (mShareAllowed) {
					Intent intent = null;

					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null) {

							String trackDescription = describeTrack(audioItem);
							// describeTrack wraps even an empty description in listening_to, so
							// this fallback only applies if that format string itself yields an
							// empty string.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppNameResolver.getAppName(Radio5550.this, colorScheme));
							}

							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									trackDescription);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

				}
			}
			break;
			// Track info: the item becomes pending and progress dialog 3 appears. Its preparation
			// in onPrepareDialog starts the lookup.
			case 6: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						mPendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Group 11 downloads to the cache with autoplay, through the bound service if there is
			// one, else through a DOWNLOAD intent. Live streams and items that cannot be
			// downloaded are skipped.
			case 11: {
				/*
				 * Have the player download the file to the cache and play it automatically.
				 */
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (mCacheService != null) {
							mCacheService.download(audioItem.uri, false, true, null);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Radio", "Play", "Radio5550");
					}
				}
				break;
			}
			
			// Group 12 is the same download without autoplay.
			case 12: {
				/*
				 * Have the player download the file to the cache.
				 */
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (mCacheService != null) {
							mCacheService.download(audioItem.uri, false, false, null);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			// Group 13 queues a download, and only with a bound cache service; there is no intent
			// fallback.
			case 13: {
				if (mPlaylist != null && mCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null) {
						mCacheService.queueDownload(audioItem.uri);
					}
				}
				break;
			}
			
			case 14: {
				/*
				 * Play a track from the list.
				 */
				playTrack(position);
				Analytics.trackEvent("Radio", "Play", "Radio5550");
				break;
			}

			case 15: {
				playTrack(position);
				Analytics.trackEvent("Radio", "Play", "Radio5550");
				break;
			}

			// Groups 16 and 17 act only when the position is the current track of the playlist the
			// service is playing.
			case 16: {
				/*
				 * Pause the track. This only applies if the specified track is playing.
				 */
				if (mAudioService != null && mPlaylist != null) {
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);

						Intent soundIntent = new Intent(
								mAudioService.getPauseAction(), null,
								this, mAudioService.getClass());
						startService(soundIntent);
					}
				}
				break;
			}

			case 17: {
				/*
				 * Stop the track. This only applies if the specified track is playing.
				 */
				if (mAudioService != null && mPlaylist != null) {
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);

						Intent soundIntent = new Intent(
								mAudioService.getStopAction(), null,
								this, mAudioService.getClass());
						startService(soundIntent);
					}
				}
				break;
			}

			// Group 18 rewinds an item. The current playing track also has its player reset, and
			// any item has its stored cache progress set to 0. Rows redraw only if something
			// changed.
			case 18: {
				if (mAudioService != null && mPlaylist != null) {
					boolean update = false;
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						mAudioService.resetPlayer();
						if (mCacheService != null) {
							mCacheService.setProgress(mPlaylist.getUri(position), 0);
						}
						update = true;
					} else if (mCacheService != null) {
						mCacheService.setProgress(mPlaylist.getUri(position), 0);
						update = true;
					}

					if (update) {
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Group 19 deletes the cached copy, through the bound service if there is one, else
			// through a DELETE intent.
			case 19: {
				/* 
				 * Remove track from cache.
				 */
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null) {
						if (mCacheService != null) {
							mCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// Unknown groups return the superclass result at once, without being marked
				// handled.
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated controls' own id instead of replacing it with the stub's
			// id.
			musicStub.setInflatedId(View.NO_ID);
			final View view = musicStub.inflate();
			if (view == null) {
				musicStub.setVisibility(View.GONE);
			} else {
				TextView statusView = (TextView) view.findViewById(R.id.track_title);
				if (statusView != null) {
					try {
						// parseColor throws IllegalArgumentException on a malformed string, and
						// that case keeps the default color.
						int color = Color.parseColor("#bebebe");
						statusView.setTextColor(color);
					} catch (IllegalArgumentException e) {
						//Do nothing, we don't make that change.
					}
				}
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		if (mStopButton == null) {
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}

		Analytics.init(this);
		
		if (this.colorScheme == -1) {
			this.colorScheme = AppNameResolver.resolveId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false,
					layoutStyler.getStyle(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, this.colorScheme);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoPending;
		// Restores the dialog state. A lookup in flight or a dialog on screen both count as track
		// info pending, which affects the load age below.
		if (savedInstanceState != null) {

			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");

			mPendingTrack = (AudioItem) savedInstanceState
					.getSerializable("GettingTrackInfo");
			trackInfoPending = mPendingTrack != null ? true : mShowingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			mInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mProgressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			mNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		} else {
			trackInfoPending = false;
		}
		mNeedsSelectionRestore = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and the
		// result arrives at PlaylistManagerReceiver. A fixed playlist is built from the resource
		// arrays right here.
		if (!Radio5550_PlaylistManager.isLoading(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio5550_track_types,
					R.array.Radio5550_track_files);

			if (mPlaylistExpandable) {
				mNeedsRefresh = true;
				loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio5550/radio_playlist_163255_130378_5550";
				builder.fromResources(this, R.array.Radio5550_track_files, R.array.Radio5550_track_titles, R.array.Radio5550_track_descriptions, R.array.Radio5550_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				mPlaylist = builder.build();

				updateListAdapter(listView);

			}

		} else {
			// PlaylistManager is still loading the playlist.
			if (savedInstanceState == null) {
				mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio5550_track_types,
						R.array.Radio5550_track_files);
				mNeedsRefresh = mPlaylistExpandable;
			}
			if (Radio5550_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}


		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentLayout));

		SetupHelper.setup(this);
		
		/*
		 * Remember the orientation at creation time.
		 */
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The offset turns the adapter position into a playlist index; positions outside the
		// playlist get no menu.
		int playlistPosition = info.position + playlistOffset;

		if (mPlaylist != null && mPlaylist.isValidIndex(playlistPosition)) {
			AudioItem item = mPlaylist.getItem(playlistPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each entry uses the list position as its item id and a group number that
				// onContextItemSelected switches on.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if (this.mRingtoneAllowed && hasPhone()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (this.mNotificationAllowed) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.mAlarmAllowed) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (this.mShareAllowed) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 0 comes from DialogFactory, dialog 3 is the indeterminate lookup progress, and
		// dialog 2 is the track info dialog.
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(Radio5550.this));
			dialog = progressDialog;

			break;
		}
		case 2:
			// The track info view is inflated once per dialog and kept in mTrackInfoView, because
			// onPrepareDialog refills it each time it is shown.
			mTrackInfoView = LayoutInflater
			.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(Radio5550.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(mTrackInfoView)
			.setPositiveButton(
					android.R.string.ok,
					new TrackInfoOkListener(Radio5550.this))
			.setOnCancelListener(new TrackInfoCancelListener(Radio5550.this))
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing visible, the share provider gets a history file and an intent built now
		// from the current track; otherwise the share item is removed.
		if (mShareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					final String HISTORY_FILENAME = "share_history.xml";
					
					shareProvider.setShareHistoryFileName(HISTORY_FILENAME);
					Intent shareIntent = createShareIntent();
		            shareProvider.setShareIntent(shareIntent);
				}
			}
        } else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateMenu(inflater, menu);

		// The refresh item is kept only for expandable playlists, and any progress request made
		// before the menu existed is applied now.
		if (mNeedsRefresh) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mProgressVisible) {
				showProgressIndicator();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AdManager.onDestroy(this);
		
		super.onDestroy();

		AudioService service = mAudioService;

		// An in-flight lookup is cancelled, and the service reference and album art drawables are
		// dropped so they are not held after destruction.
		if (mGetTrackInfo != null) {
			mGetTrackInfo.cancel(true);
			mGetTrackInfo = null;
		}
		
		mPendingTrack = null;
		mAudioService = null;
		if (mAlbumArtView != null) {
			mAlbumArtView.setImageDrawable(null);
			mAlbumArtView.setBackgroundDrawable(null);
			mAlbumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {

		int playlistPosition = playlistOffset + position;
		// Only non-negative playlist positions start playback.
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
			Analytics.trackEvent("Radio", "Play", "Radio5550");
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (mAudioService != null) {
				Intent soundIntent = new Intent(
						mAudioService.getStopAction(), null,
						this, mAudioService.getClass());
				startService(soundIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Scroll state is saved first, so updateListAdapter restores the position after the
			// expanded list arrives.
			savePlaybackState();

			// This expands playlist. It will be saved by a separate
			// service when finished.
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio5550");
			Analytics.logEvent("Radio", "Refresh", null);

			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so the item is also offered to ActionBarHelper
		// and then to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists.
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (mPlaylist != null) {
				AudioService service = mAudioService;
				// Scrolls to the service's current index only when it plays this playlist and has
				// a track; every other case shows a toast.
				if (isPlayingPlaylist() && service.hasTrack()) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex());
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		// The item counts as handled if this switch or ActionBarHelper handled it; otherwise the
		// superclass decides.
		return handled || ActionBarHelper.handleMenuItem(this, item) ? true
				: super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		AdManager.onPause(this);
		
		super.onPause();

		// Save currently playing track and offset.
		savePlaybackState();

		mRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// For each section of dialog 2, non-empty text shows its heading, underline and text, and
		// empty text hides all three.
		if (id == 2) {

			// Fill the dialog with the current track info.
			if (mShowingTrackInfo && mTrackInfoView != null) {

				TextView title = (TextView) mTrackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					// A missing or empty title shows the "track has no title" string instead.
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						title.setText(mTrackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = mTrackInfoView.findViewById(R.id.artist_heading);
				View underline = mTrackInfoView
						.findViewById(R.id.artist_line);
				TextView artist = (TextView) mTrackInfoView
						.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(mTrackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				header = mTrackInfoView.findViewById(R.id.album_heading);
				underline = mTrackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) mTrackInfoView
						.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(mTrackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				header = mTrackInfoView.findViewById(R.id.year_heading);
				underline = mTrackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) mTrackInfoView
						.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(mTrackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				header = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				underline = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) mTrackInfoView
						.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(mTrackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				header = mTrackInfoView.findViewById(R.id.description_heading);
				underline = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) mTrackInfoView
						.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(mTrackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						ScrollView scroller = (ScrollView) mTrackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new ScrollRestoreRunnable(Radio5550.this, scroller));
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for the pending track. Live streams read their status
			// through StreamInfoTask, asset files through AssetInfoTask, and all other items
			// through RemoteInfoTask.
			AudioItem pendingTrack = mPendingTrack;
			if (pendingTrack != null) {
				// A live stream fetches metadata only when its URI differs from mLastBad7Html.
				// Otherwise the dialog shows with StreamInfo.empty().
				if (pendingTrack.type.isLiveStream()) {
					if (hasNewTrackHtml(pendingTrack.uri)) {
						mPendingTrack = pendingTrack;
						MetadataCallback callback = new MetadataCallback(
								Radio5550.this, pendingTrack);
						StreamInfoTask metadataTask = new StreamInfoTask(
								callback);
						mGetTrackInfo = metadataTask;
						metadataTask.execute(pendingTrack.uri);
					} else {
						fetchTrackInfo(pendingTrack, StreamInfo.empty());
					}
				} else {
					mPendingTrack = pendingTrack;
					AssetFetchCallback assetCallback = new AssetFetchCallback(Radio5550.this, pendingTrack);                      
					if (pendingTrack.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
						mGetTrackInfo = assetTask;                          
						try {
							String path = pendingTrack.uri;
							String folder = mPlaylist != null ? mPlaylist.folder : null;
							// A non-empty playlist folder prefixes the asset path. Example: folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							mGetTrackInfo = null;
							mPendingTrack = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(Radio5550.this, pendingTrack));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
								assetCallback);
						mGetTrackInfo = remoteInfoTask;
						remoteInfoTask.execute(pendingTrack.uri);
					}
				}
			} else {
				// Without a pending track, the progress dialog is removed through the handler and
				// the failure is logged.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(Radio5550.this));
				}
				Analytics.logEvent("Radio", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists act: an EXPANDED status re-expands, SAVED reloads with a
		// 24-hour age limit, and any other status does nothing.
		if (mPlaylistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio5550_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		/*
		 * The list state is applied to the list view in onResume.
		 */
		mListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * Restore the List View's state, if saved.
		 */
		if (mListState != null) {
			// The state is applied once and then cleared, so later resumes keep the user's scroll.
			ListView listView = getListView();
			listView.onRestoreInstanceState(mListState);
			mListState = null;
		}
		
		AdManager.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		mRetainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		// The list state is saved both in the bundle and in the field.
		mListState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", mListState);
		/*
		 * If track info is being fetched, persist the item so it can be
		 * fetched again after the activity is recreated.
		 */
		if (mPendingTrack != null) {
			bundle.putSerializable("GettingTrackInfo", mPendingTrack);
		}
		bundle.putString("LastBad7Html", mLastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The description scroll is captured only while dialog 2 is showing; otherwise the bundle
		// gets no scroll value.
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scroller = mTrackInfoView
				.findViewById(R.id.scrollview);
			if (scroller != null) {
				mInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", mInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", mTrackInfoTitle);
		bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
		bundle.putString("TrackInfoArtist", mTrackInfoArtist);
		bundle.putString("TrackInfoYear", mTrackInfoYear);
		bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		bundle.putString("TrackInfoDescription", mTrackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", mProgressVisible);
		bundle.putBoolean("NeedRefreshAction", mNeedsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		bundle.putString("StatusText", mStatusText);
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		AdManager.onStart(this);

		ActionBarHelper.applyTheme(this, getSupportActionBar(),
				colorScheme);
		// Reads the player type from preferences on every start.
		this.playerType = PodcastPreferences
				.getPlayerType(this);

		// Bind to the audio service, creating it if necessary.
		if (!mServiceBound && !mBindRequested) {
			this.mBindRequested = true;
			
			Intent soundIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null,
					this, AudioService.class);
			soundIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

			bindService(soundIntent, mAudioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register to receive notifications from the audio service.
		if (mAudioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new Radio5550$AudioServiceReceiver(this);

			if (mAudioReceiver != null) {
				registerReceiver(mAudioReceiver, intentFilter);
			}
		}

		// Register to receive any notifications from SetRingtoneService about ringtone setting.
		if (mRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new Radio5550$SetRingtoneReceiver(this);
			
			if (mRingtoneReceiver != null) {
				registerReceiver(mRingtoneReceiver, intentFilter);
			}
		}

		// Register to receive any notifications from the playlist manager.
		if (mPlaylistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new Radio5550$PlaylistManagerReceiver(this);
			if (mPlaylistReceiver != null) {
				registerReceiver(mPlaylistReceiver, intentFilter);
			}
		}

		// Refreshes from whatever service reference is held now; the connection callback refreshes
		// again once the bind completes.
		updatePlaybackUi();

		Analytics.startSession(this, "Radio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving it.
		if (mPlaylistExpandable
				&& !Radio5550_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbind from the audio service.
		if (mServiceBound) {
			unbindService(this.mAudioConnection);
			mServiceBound = false;
			mBindRequested = false;
		}

		// Unregister audio service broadcast receiver
		if (this.mAudioReceiver != null) {
			unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}

		// Unregister set ringtone service broadcast receiver
		if (this.mRingtoneReceiver != null) {
			unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}

		// Unregister playlist manager broadcast receiver
		if (this.mPlaylistReceiver != null) {
			unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		
	    // Drops cached views, so the title and seek bar are looked up again after restart.
	    mTitleView = null;
	    mSeekBar = null;	
		// Removes the pending updater, which ends the once-a-second loop while the activity is
		// stopped.
		if (mTimeView != null) {
			mTimeView.removeCallbacks(mTimeUpdater);
		}
		stopTimeBlink();

		hideProgressIndicator();
		
		AdManager.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = mAudioService;
	}

	/**
	 * Takes the bound AudioService. A service that already plays this station's playlist keeps
	 * its copy, which the list then shows; a service without a playlist is handed this one.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Radio5550 activity;

		AudioServiceConnection(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceRef, and get() can yield null. In that
			// case the activity counts as bound but does nothing more.
			activity.mAudioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
			activity.mServiceBound = true;
			if (activity.mAudioService == null) {
				return;
			}
			if (activity.mPlaylist != null) {
				Playlist servicePlaylist = activity.mAudioService.getPlaylist();
				// A service holding a non-empty playlist that isSameAs ours supplies its copy to
				// both the activity and the adapter; an empty or missing service playlist is
				// replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (activity.mPlaylist.isSameAs(servicePlaylist)) {
						activity.mPlaylist = servicePlaylist;
						PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					activity.mAudioService.setPlaylist(activity.mPlaylist);
				}
			}
			activity.updatePlaybackUi();
			// A paused service playing this playlist restarts the time blink directly.
			if (activity.isPlayingPlaylist() && activity.mAudioService.isPaused()) {
				activity.visibilityHelper.start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.mAudioService = null;
			activity.mServiceBound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService, which then serves downloads and deletes directly.
	 */
	static class CacheServiceConnection implements ServiceConnection {
		private final Radio5550 activity;

		CacheServiceConnection(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is read from the binder's serviceRef, as for the audio service.
			activity.mCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.mCacheService = null;
		}
	}

	/**
	 * The time blink while paused: shows and hides the elapsed time on each tick.
	 */
	static class TimeBlinkCallback implements Runnable {
		private final Radio5550 activity;

		TimeBlinkCallback(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			TextView time = activity.mTimeView;
			if (time != null) {
				// Each tick flips between VISIBLE and INVISIBLE; INVISIBLE keeps the layout from
				// shifting.
				time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Updates the elapsed time; while playing, updatePlaybackUi posts it again a second later.
	 */
	static class TimeUpdater implements Runnable {
		private final Radio5550 activity;

		TimeUpdater(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updatePlaybackUi();
		}
	}

	/**
	 * A live stream's status page was read (or not): its track info dialog shows. A server
	 * without a status page is not asked again (codes -1 and -3); a network error is.
	 */
	static class MetadataCallback implements StreamInfoTask.ExpandListener {
		private final Radio5550 activity;
		private final AudioItem item;

		MetadataCallback(Radio5550 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo streamInfo) {
			activity.fetchTrackInfo(item, streamInfo);
		}

		@Override
		public void onError(String html, int errorCode) {
			// Only codes -1 and -3 record the failed URI; other errors leave it unchanged, so a
			// later request tries again.
			if (errorCode == -1 || errorCode == -3) {
				activity.mLastBad7Html = html;
			}
		}
	}

	/**
	 * Shows the track info dialog of a live stream once its status is known.
	 */
	static class TrackInfoRunnable implements Runnable {
		private final Radio5550 activity;
		private final AudioItem item;
		private final StreamInfo streamInfo;

		TrackInfoRunnable(Radio5550 activity, AudioItem item, StreamInfo streamInfo) {
			this.activity = activity;
			this.item = item;
			this.streamInfo = streamInfo;
		}

		@Override
		public void run() {
			// The progress dialog is removed before the info is stored and dialog 2 is shown, with
			// its scroll reset to the top.
			activity.removeDialog(3);
			activity.setTrackInfo(item, streamInfo);
			activity.mInfoScrollY = 0;
			activity.mShowingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info",
					activity.hasNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * A file's tags were read: its track info dialog shows them. Tags that could not be read
	 * count as empty, and an empty title gives the playlist's title.
	 */
	static class AssetFetchCallback implements MetadataListener {
		private final Radio5550 activity;
		private final AudioItem item;

		AssetFetchCallback(Radio5550 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(TrackMetadata metadata) {
			activity.mGetTrackInfo = null;
			activity.mPendingTrack = null;
			activity.removeDialog(3);
			// A null metadata object counts as empty fields, and an empty tag title falls back to
			// the playlist title. Example: tags with title "" give item.title.
			String title = metadata != null ? metadata.title : "";
			activity.mTrackInfoTitle = title.length() > 0 ? title : item.title;
			activity.mTrackInfoArtist = metadata != null ? metadata.artist : "";
			activity.mTrackInfoAlbum = metadata != null ? metadata.album : "";
			activity.mTrackInfoYear = metadata != null ? metadata.year : "";
			activity.mTrackInfoShoutcast = "";
			activity.mTrackInfoDescription = item.description;
			activity.mInfoScrollY = 0;
			activity.mShowingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * An asset that could not be opened: the dialog shows the playlist's title and description.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		private final Radio5550 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Radio5550 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Shows the playlist's own title and description, with every other section empty.
			activity.removeDialog(3);
			activity.mTrackInfoTitle = item.title;
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
			activity.mTrackInfoShoutcast = "";
			activity.mTrackInfoDescription = item.description;
			activity.mInfoScrollY = 0;
			activity.mShowingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * No track to look up: the progress dialog goes.
	 */
	static class NoTrackInfoRunnable implements Runnable {
		private final Radio5550 activity;

		NoTrackInfoRunnable(Radio5550 activity) {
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
		private final Radio5550 activity;

		TrackInfoOkListener(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.mShowingTrackInfo = false;
		}
	}

	/**
	 * Back closes the track info dialog.
	 */
	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Radio5550 activity;

		TrackInfoCancelListener(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.mShowingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
	 * request builds a fresh one.
	 */
	static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Radio5550 activity;

		TrackInfoProgressCancelListener(Radio5550 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Only acts while a lookup is running: the task is cancelled and dialog 3 is removed,
			// so the next request builds a new dialog.
			if (activity.mGetTrackInfo != null) {
				activity.mGetTrackInfo.cancel(true);
				activity.mGetTrackInfo = null;
				activity.mPendingTrack = null;
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
	 */
	static class ScrollRestoreRunnable implements Runnable {
		private final Radio5550 activity;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Radio5550 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// Restores the saved offset, which is 0 for a newly shown dialog.
			scrollView.scrollTo(0, activity.mInfoScrollY);
		}
	}
}
