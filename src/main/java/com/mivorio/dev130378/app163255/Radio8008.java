/*
 * Shows a radio playlist in a list and controls its playback through a bound AudioService, tinting
 * the control bar from the toolbar theme. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved by the Radio8008_PlaylistManager service, which reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new playlist, list
 * refresh and service sync. AudioService broadcasts state, position and now-playing text, which
 * AudioServiceReceiver turns into title, time, seek bar and play/pause changes. A track's context
 * menu leads to a track info dialog filled by background tasks, to setting a ringtone,
 * notification or alarm sound after permission steps, to sharing, and to cache downloads. onStart
 * binds the service and registers receivers and onStop undoes both, while the dialog fields and
 * status text are carried across recreation through the instance state bundle.
 */
package com.mivorio.dev130378.app163255;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the track-tap and context-menu
 * listener handed to PlaylistAdapter, so all list and control events land in this one activity.
 */
public class Radio8008 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * A single helper shared by every instance; isParentReachable asks it about the "material"
	 * key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getAnalyticsEventName()
	{
		// Lowercases the analytics type, which gives "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Radio8008.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio8008_activity_title);
	}

	private static boolean enabled = true;

	int defaultColor = -1;
	private int toolbarColor; // background color of the music controls
	/**
	 * Placeholder tint values that applyToolbarColor replaces; if the toolbar theme style cannot
	 * be resolved and no color is passed, themeColor keeps this starting value.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;

	/**
	 * Preference keys in the getPrefs() file under which setShuffleMode and setRepeatMode store
	 * the enum constant name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Dialog ids for the managed showDialog/onCreateDialog pair: the progress dialog starts a
	 * metadata fetch and is replaced by the track info dialog once the result arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as the selector saveAsSound
	 * maps to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_SAVE_RINGTONE = 1;
	private static final int REQUEST_CODE_SAVE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SAVE_ALARM = 3;
	/**
	 * Kept apart from codes 1 to 3 so onActivityResult can tell a return from the system
	 * write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Remember a save request while the user passes through permission dialogs or the settings
	 * screen; -1 means nothing is pending, and each outcome resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The literal keys written here match the *_KEY constants that onCreate reads back.
		super.onSaveInstanceState(outState);
		// A non-null trackInfoItem means a metadata fetch was still running; onCreate uses its
		// presence to reload the playlist with a zero maximum age.
		if (trackInfoItem != null) {
			outState.putSerializable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the live dialog view because this is the only place
			// trackInfoScrollY is refreshed before the dialog is rebuilt.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private BroadcastReceiver cacheObserver;
	private CacheSyncTask cacheSyncTask; // task to set the status of tracks based on cache file existence

	/**
	 * On connection the cache service first selects the shared cache file and then merges this
	 * activity's own cache file into it, so the merge targets the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio8008_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Losing the service also drops the cache observer reference.
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * The first argument is a track index, since every caller passes a playlist position. The
	 * checks run in order (external storage mounted, playlist present, index valid, item found,
	 * item not a live stream, telephony present unless the type is not a ringtone) and the first
	 * failure sets a toast message; passing all of them starts SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void startSetRingtone(int requestCode, int ringtoneType)
	{
		boolean ok = true;
		String error = null;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			int type = ringtoneType;
			if (playlist != null) {
				AudioItem item = null;
				int index = requestCode;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no file to copy, so they are refused for all three sound
					// types.
					if (item.type.isLiveStream()) {
						ok = false;
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					} else {
						// Only TYPE_RINGTONE needs a phone: on a device without telephony,
						// TYPE_NOTIFICATION and TYPE_ALARM still start the service while
						// TYPE_RINGTONE gets the Wi-Fi message.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							ok = false;
							error = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					}
				} else {
					ok = false;
					error = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				ok = false;
				error = getString(R.string.error_no_playlist);
			}
		} else {
			ok = false;
			error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
		}

		// Every failure branch sets both ok=false and an error, so the toast appears only on
		// failure; the success path shows nothing here.
		if (!ok || error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds share text from a track's fields. For title "Song", empty album, artist "Band" and
	 * year "1999" the inner text is "Song (Band, 1999)"; a shareable item gets " " plus its uri
	 * appended; an item without a title uses only its uri; and a null item leaves the inner text
	 * empty. The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String playing = "";
		AudioItem audioItem = item;

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				// Parentheses appear only when at least one of album, artist or year is non-empty,
				// and the fields are joined with ", " in that fixed order.
				if (showAlbum || showArtist || showYear) {
					playing = title + " (";
					if (showAlbum) {
						playing += album;
						if (showArtist) {
							playing += ", " + artist;
						}
						if (showYear) {
							playing += ", " + year;
						}
					} else {
						if (showArtist) {
							playing += artist;
							if (showYear) {
								playing += ", " + year;
							}
						} else {
							if (showYear) {
								playing += year;
							}
						}
					}
					playing += ")";
				} else {
					playing = title;
				}
				if (audioItem.isShareable()) {
					if (playing.length() > 0) {
						playing += " ";
					}
					playing += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					playing = audioItem.uri;
				}
			}
		}
		// Even an empty inner text goes through the format string.
		String result = getString(R.string.listening_to, playing);

		return result;
	}

	/**
	 * Records the request, then checks storage write permission. If the permission is missing it
	 * either shows a rationale dialog or requests it at once, and the outcome continues in
	 * onRequestPermissionsResult. If it is granted, the request code is mapped to a
	 * RingtoneManager type and handed straight to startSetRingtone.
	 */
	private void saveAsSound(final int requestCode, final int position)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says to explain the request
			// first; its positive button then issues the same request the direct path does.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
										// pendingRequestType still equals requestCode here, so the
										// permission result arrives under one of the save codes
										// that onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Radio8008.this, permissions, pendingRequestType);
										break;
									}
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				// Pending values are left set so onRequestPermissionsResult can read the track
				// index.
				return;
			}
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions(this, permissions, requestCode);
			return;
		}
		// An unknown request code does nothing, but the pending values are still cleared below.
		switch (requestCode) {
			case REQUEST_CODE_SAVE_RINGTONE: {
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_CODE_SAVE_NOTIFICATION: {
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_CODE_SAVE_ALARM: {
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * maxAge is in milliseconds: 0 forces a fresh load and 24*60*60*1000 = 86,400,000 accepts a
	 * saved file up to one day old. The manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAge)
	{
		Uri uri = null;
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.action.LOAD", uri,
				this, Radio8008_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // in milliseconds, or 0 for always refresh
		startService(intent);
	}

	/**
	 * Created when the activity is constructed, so posted work runs on that thread; task callbacks
	 * use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Final step of a live-stream lookup: it builds the track info text from the stream data and
	 * swaps the progress dialog for the track info dialog.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		final AudioItem audioItem = item;
		final StreamInfo streamInfo = info;

		// Clearing these first means the progress dialog's cancel listener and onSaveInstanceState
		// no longer see a fetch in progress.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// Stream details are shown only when info is non-null and is not the very
					// object StreamInfo.empty() returns; otherwise the dialog carries only the
					// item title and no stream section.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							// With a current song the title becomes station title, a blank line,
							// then the song title.
							trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero online value selects the online status text.
						sb.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
						sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline);
						sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline);
						sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog creates the dialog once through onCreateDialog and runs
					// onPrepareDialog before each show, which copies these fields into the views.
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends only on whether the uri differs from
					// lastBadTrackHtml.
					Analytics.trackEvent("Radio",
							"Show Track Info",
							isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Returning from the system write-settings screen resumes the saved request only if permission
	 * now exists and both pending values are set; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					// saveAsSound may still ask for storage permission before anything is saved.
					saveAsSound(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String statusText;

	/**
	 * statusText is stored so the title survives recreation through the instance state; the view
	 * is looked up lazily because onStop and playTrack set trackTitleView to null.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Everything the track info dialog shows, saved in onSaveInstanceState and restored in
	 * onCreate so a rotation can rebuild the same dialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * volatile makes writes visible across threads without locking.
	 */
	volatile String lastBadTrackHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The running metadata fetch; it is cancelled from the progress dialog's cancel listener and
	 * from onDestroy.
	 */
	TrackInfoTask2 trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * Looked up lazily for the same reason as the title view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
	 * empty playlist with the same name, id and shuffle mode is handed over first as the manager's
	 * current playlist, and the filled result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.action.EXPAND", null,
				context, Radio8008_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio8008/radio_playlist_163255_130378_8008";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// This is the same name and id that onCreate uses, so both builds match each
		// other.
		builder.id = getClass().getName();
		Playlist playlist = builder.build();

		// Set before startService so the service finds this playlist when it handles EXPAND.
		Radio8008_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio8008_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio8008_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio8008_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio8008_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expansion means the next load can reuse the file instead of expanding
		// again.
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * row, then decides on autoplay.
	 */
	private void updateTrackList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter =
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio8008);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's own private file, which savePlaybackState writes; row 0
		// is the default.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Needs both playlist and service; when the service is not yet bound, playerConnection
		// applies the same autoplay rules once it connects.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				int request = autoPlayTrack;

				// Autoplay does not interrupt this playlist when it is paused. With autoPlayTrack
				// 2: a stopped service plays track 2, a service paused on another playlist also
				// plays track 2, and a service paused on this playlist is left alone; the request
				// is cleared in every case.
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(request);
				}
				autoPlayTrack = -1;
				pendingPlay = false;
			} else {
				// Without an autoplay index, only a pending play request starts from the first
				// track.
				if (!pendingPlay) {
					return;
				}

				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.action.SAVE", null,
				this, Radio8008_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The static current playlist is set before the SAVE intent so the service saves this
		// instance; the PLAYLIST_SAVED reply is handled by an empty branch.
		Radio8008_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the service's local broadcasts and maps each action onto the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored whenever the service is holding another playlist, so other
			// playback does not drive this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
				// The extra must hold an exact PlaybackState constant name; Enum.valueOf throws
				// for any other string and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and resets the time to "0:00" ahead of
					// playback.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopping clears the title unless it already reads as no_track.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing re-reads position and title from the service and restarts the
					// one-second progress loop.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Pausing starts the time text blinking; every other state calls stopBlinking.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// The list is redrawn after each state change so rows can reflect the new playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					int newPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes no_track. While the service is stopped, non-empty
				// text is replaced by "" unless the title already shows no_track, so a stopped
				// player does not show a stale track name.
				String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * These must stay identical to the literal keys written in onSaveInstanceState.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * The file the manager loads, expands into and saves for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Radio8008_playlist.json";

	/**
	 * Builds the UI, restores dialog and status state, then either starts an asynchronous playlist
	 * load or builds the playlist at once, and finally sets volume keys, ad and tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio8008_activity_title);

		// Swaps the controls stub for the radio control layout; with NO_ID the inflated view keeps
		// its own id rather than taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop get listeners here; onClick also handles other ids that reach
		// it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// A vertical linear layout manager, also used later to save and restore the scroll row.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks a value not yet resolved. It is filled once and later passed to
		// AppNameResolver.getAppName for the share fallback text.
		if (defaultColor == -1) {
			defaultColor = AppNameResolver.resolveId(this);
		}

		// True when a track info fetch was running at save time; it forces a fresh playlist load
		// below.
		boolean retrievingData = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadTrackHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			// Restoring trackInfoItem lets the progress dialog, rebuilt by the managed dialog
			// mechanism, start its fetch again in onPrepareDialog.
			trackInfoItem = (AudioItem) savedInstanceState.getSerializable(GETTING_TRACK_INFO_KEY);
			retrievingData = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honored only on a fresh start, so recreation does not start the
			// track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here and read in updateTrackList and playerConnection.
		pendingPlay = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
		// one is built right away from the four resource arrays.
		if (!Radio8008_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio8008_track_types, R.array.Radio8008_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 when a dialog is showing or a fetch was running; otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAge = (showingTrackInfo || retrievingData) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistService(maxAge);
			} else {
				// Uses the same name, source, modes and id as expandPlaylist, so isSameAs
				// comparisons with the service's playlist still match.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio8008/radio_playlist_163255_130378_8008";
				builder = builder.fromResources(this, R.array.Radio8008_track_files, R.array.Radio8008_track_titles, R.array.Radio8008_track_descriptions, R.array.Radio8008_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateTrackList();
			}
		} else {
			// The manager is already working and its broadcast will deliver the playlist; on a
			// fresh start the flags are computed, and after recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio8008_track_types, R.array.Radio8008_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu does not exist yet, showRefreshAction only records the request for
			// onCreateOptionsMenu.
			if (Radio8008_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = null;
		int typeId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeId = R.string.alarm_sound;
				break;
			}
			default: {
				// Values other than the three RingtoneManager types throw.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		name = getString(typeId);

		return name;
	}

	/**
	 * The group id selects the action and the item id carries the track position, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists, ringtone
	 * also needs telephony, and the ringtone, notification and alarm flags start out false while
	 * share starts true.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		final int position = index;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the playlist to the service and starts at the playlist's current
					// index, setting player type 3 both on the service and in the intent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Falls back to index 0 when there is no playlist.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio8008");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go through it; otherwise
				// only the local cursor moves and the list is redrawn, with a toast if there is no
				// playlist.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String reason = getString(R.string.error_no_playlist);
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, reason, duration).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String reason = getString(R.string.error_no_playlist);
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, reason, duration).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and persists the new one through
				// setShuffleMode.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or a null mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * True for any non-null url other than lastBadTrackHtml; a null url gives false, which makes
	 * showTrackInfo log "Invalid 7.html" and makes the live-stream path skip the network lookup.
	 */
	boolean isNewTrackInfoHtml(final String url)
	{
		boolean result = false;

		if (url != null && !url.equals(lastBadTrackHtml)) {
			result = true;
		}

		return result;
	}

	@Override
	public final void onTrackClick(int index)
	{
		final int position = index;

		// Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio8008");
	}

	/**
	 * Dispatches track context menu choices: the item id is the track position and the group id
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		MenuItem item = menuItem;
		int index = item.getItemId();
		// An item id of -1 did not come from the track menu, so the superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int position = index;
		int groupId = item.getGroupId();
		// Track info only shows the progress dialog; onPrepareDialog starts the fetch from
		// trackInfoItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null) {
					item1.type.isLiveStream();
					trackInfoItem = item1;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm follow the same path: the menu flag must be on,
			// then either the save proceeds at once or the write-settings screen is requested
			// first, and onActivityResult resumes the save from the pending fields.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveAsSound(REQUEST_CODE_SAVE_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SAVE_RINGTONE, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveAsSound(REQUEST_CODE_SAVE_NOTIFICATION, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SAVE_NOTIFICATION, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveAsSound(REQUEST_CODE_SAVE_ALARM, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SAVE_ALARM, position);
					}
				}
				break;
			}
			// Share sends the built text through a plain-text ACTION_SEND, with the app name as
			// the fallback text.
			case 4: {
				if (shareMenuEnabled) {
					String error = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String playing = buildNowPlayingText(audioItem);
							if (playing.length() == 0) {
								String appName = AppNameResolver.getAppName(this, defaultColor);
								playing = getString(R.string.listening_to, appName);
							}
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
							startActivity(sendIntent);
						} else {
							error = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						error = getString(R.string.error_no_playlist);
					}
					if (error != null) {
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate IdGenerator codes keep the play and load PendingIntents
						// distinct, since intents with the same target differ only by request
						// code.
						int requestCode = IdGenerator.next();
						Playlist playlist1 = playlist;

						String title = audioItem.title;

						// This play request is sent to AudioService only after the download
						// finishes; it carries the playlist id, the manager prefix and a load
						// PendingIntent so the service can reload the playlist.
						Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
						if (playlist1 != null) {
							playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist1.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio8008_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
						}
						// The load intent points at the same playlist file this activity uses.
						Intent loadIntent = Radio8008_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent ends with a toast and still marks the menu event
						// handled.
						if (playPending == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same uri and the autoplay request.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPending);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", playPending);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio8008");
					}
				}
				break;
			}
			// Queues a download without autoplay, and only for downloadable items that are not
			// live streams.
			case 12: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			}
			// Both groups simply play the chosen track.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio8008");
				break;
			}
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Sets stored progress back to 0. For the current track the player is also reset;
			// another track only needs the cache service. The list is redrawn only if something
			// was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly when bound or through a DELETE intent otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to the superclass, which decides the return value.
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Before Android M there is no separate write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Reports true when the TelephonyManager is unavailable; only a phone type of NONE gives
	 * false.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager tel =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null) {
			result = (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * The managed-dialog mechanism caches each created dialog until removeDialog, which is why the
	 * progress dialog is removed rather than dismissed after each fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		final int dlgId = id;

		switch (dlgId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Cleared on OK or cancel so a later recreation does not reopen
								// the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch with interruption
				// allowed, clears its state and removes the dialog so the next request builds a
				// fresh one; with no task running it does nothing.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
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
	 * Runs before every show of a managed dialog, which is what refreshes the track info views and
	 * starts the fetch for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// An empty or null title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each section's heading, rule and text are shown together only when its value
					// is non-empty and hidden with GONE otherwise; the same pattern follows for
					// album, year, stream data and description.
					View headerFooter = trackInfoView.findViewById(R.id.artist_heading);
					View border = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.VISIBLE);
						}
						if (border != null) {
							border.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.GONE);
						}
						if (border != null) {
							border.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerFooter = trackInfoView.findViewById(R.id.album_heading);
					border = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.VISIBLE);
						}
						if (border != null) {
							border.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.GONE);
						}
						if (border != null) {
							border.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerFooter = trackInfoView.findViewById(R.id.year_heading);
					border = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.VISIBLE);
						}
						if (border != null) {
							border.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.GONE);
						}
						if (border != null) {
							border.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerFooter = trackInfoView.findViewById(R.id.shoutcast_heading);
					border = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.VISIBLE);
						}
						if (border != null) {
							border.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.GONE);
						}
						if (border != null) {
							border.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerFooter = trackInfoView.findViewById(R.id.description_heading);
					border = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.VISIBLE);
						}
						if (border != null) {
							border.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll offset is restored only when a description is
							// present, and it is posted so it runs after layout, when scrollTo can
							// take effect.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerFooter != null) {
							headerFooter.setVisibility(View.GONE);
						}
						if (border != null) {
							border.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

				}
				break;
			}
			// Starts the lookup that fits the item: a live stream uses StreamInfoTask, an asset
			// opens its file descriptor for AssetInfoTask, and any other uri goes to
			// RemoteInfoTask; each result ends by swapping in the track info dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream whose uri equals lastBadTrackHtml skips the lookup and
						// shows the dialog with empty stream info.
						if (isNewTrackInfoHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {
								@Override
								public void onStreamInfo(StreamInfo info)
								{
									StreamInfo streamInfo = info;
									// A null result is treated as empty stream info so the dialog
									// still opens.
									if (streamInfo == null) {
										streamInfo = StreamInfo.empty();
									}

									showTrackInfo(audioItem, streamInfo);
								}

								@Override
								public void onError(String pPlayPath, int pStatusId)
								{
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						} else {
							StreamInfo emptyInfo = StreamInfo.empty();
							showTrackInfo(audioItem, emptyInfo);
						}
					} else {
						trackInfoItem = audioItem;
						// Collects artist, album, year and title from the metadata; fields that
						// are missing become empty strings and an empty title falls back to the
						// item title.
						MetadataListener listener = new MetadataListener() {
							@Override
							public void onMetadata(TrackMetadata trackInfo)
							{
								String infoTitle = "";
								String infoAlbum = "";
								String infoArtist = "";
								String infoYear = "";

								if (trackInfo != null) {
									String artist = trackInfo.artist;
									if (artist != null) {
										infoArtist = artist;
									}
									String album = trackInfo.album;
									if (album != null) {
										infoAlbum = album;
									}
									String yearInteger = trackInfo.year;
									if (yearInteger != null) {
										infoYear = yearInteger.toString();
									}
									String title = trackInfo.title;
									if (title != null && title.length() > 0) {
										infoTitle = title;
									}
								}
								if (infoTitle.length() == 0) {
									infoTitle = audioItem.title;
								}

								// Cleared before posting so the progress cancel listener and saved
								// state see the fetch as finished.
								trackInfoTask = null;
								trackInfoItem = null;

								// Dialog changes are posted through the handler because this
								// callback may arrive from the task rather than from the handler's
								// thread.
								if (handler != null) {
									final String title = infoTitle;
									final String album = infoAlbum;
									final String artist = infoArtist;
									final String year = infoYear;

									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											trackInfoTitle = title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;

											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Asset items are read from the app's assets; any other item goes to the
						// remote metadata reader by uri.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String filename = audioItem.uri;
								String basePath = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed: folder "audio" with uri
								// "a.mp3" opens "audio/a.mp3".
								String fullPath = (basePath != null && !"".equals(basePath)) ? basePath + "/" + filename : filename;
								AssetFileDescriptor afd = getAssets().openFd(fullPath);
								assetInfoTask.execute(afd);
							} catch (IOException e) {
								// An asset that cannot be opened clears the fetch, removes the
								// progress dialog and shows the error toast.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio8008.this, R.string.error_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(audioItem.uri);
						}
					}
				} else {
					// Without an item to look up, the progress dialog is removed with an error
					// toast and the case is counted in analytics.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio8008.this, R.string.error_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Inflates the list menu, then pins share to the action bar with its icon or removes it, and
	 * keeps refresh only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured so showRefreshAction can expand it; a refresh requested
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload with the inflater and true decides the final result.
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Jumping to the current track needs the service to hold this playlist and have a
				// track loaded.
				if (isPlayingThisPlaylist() && audioService.hasTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll row and player state are saved before the playlist is expanded again.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio8008");
				Analytics.trackEvent("Radio", "Refresh", null);
				result = true;
				break;
			}
			// Repeat choices need a playlist; without one result stays false and the superclass
			// gets the item.
			case R.id.repeat_mode_all: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
				break;
			}
			// The share text prefers the service's now-playing text (ignoring no_track) plus the
			// current item's uri when shareable, then the local current item, then the app name.
			case R.id.share: {
				String playing = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playing = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (playing.length() > 0) {
							playing += " ";
						}
						playing += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playing = buildNowPlayingText(playlist.getCurrentItem());
				}
				// The app name fallback covers a result that is still empty.
				if (playing.length() == 0) {
					String appName = AppNameResolver.getAppName(this, defaultColor);
					playing = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(sendIntent);

				result = true;
				break;
			}
			// The shuffle items leave result false, so the superclass is also offered them after
			// the mode changes.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default: {
				break;
			}
		}
		// Any item not handled above is offered to the superclass.
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The request code selects the sound type and pendingTrackIndex the track; a denied or empty
	 * result saves nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_CODE_SAVE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SAVE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SAVE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, the superclass case included.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Persists the scroll row and player state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stops any running fetch and drops the service reference before the activity is torn down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return, an expandable playlist is refreshed based on the manager's saved status: EXPANDED
	 * expands again and SAVED loads if the file is under a day old; any other status leaves it
	 * alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio8008_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylistService(maxAge);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Records the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package, whose return is handled in onActivityResult, and any other choice drops the
	 * request.
	 */
	private void requestWriteSettings(final int requestCode, final int position)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Write settings permission is granted on a system settings screen
								Intent permissionRequest =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri makes the settings screen open on this app's
								// own entry.
								permissionRequest.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
								startActivityForResult(permissionRequest, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * View references are looked up lazily; onStop sets the title and seek views to null so the
	 * next use looks them up again.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private MenuItem refreshMenuItem;

	/**
	 * Toggled on every blink tick; it drives the visibility of the current-time view.
	 */
	private boolean titleBlinkVisible = false;

	// Toggles the current time text to make it blink while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies the current flag and then flips it, so the time alternates between
			// visible and invisible.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, showing "0:00" for -1, and
	 * posts itself again after 1000 ms only while the service is playing.
	 */
	private Runnable updateProgress = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgress, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(updateProgress, 1000);
					}
				}
			}
		}
	};

	/**
	 * Binds the player service. On connection it refreshes the controls, blinks if this playlist
	 * is paused, shares one playlist object with the service, and then applies any pending
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// A paused player on this playlist resumes the blinking time display.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that is the same as this one, the
			// activity adopts the service's copy; an empty or missing service playlist is replaced
			// with this one.
			if (playlist != null && audioService != null) {
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
					if (playlist.isSameAs(sharedPlaylist)) {
						// Sharing one instance keeps the current index and state consistent
						// between the list and the player.
						playlist = sharedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay wins over pendingPlay and returns early; it starts the track only if
				// the service is stopped or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlay = false;
					return;
				}
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Refreshes time, title and buttons only when the service holds this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only after the view reference was cleared,
				// as onStop and playTrack do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(text);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing pending callbacks first stops repeated calls from stacking several
					// one-second loops.
					currentTimeView.removeCallbacks(updateProgress);
					currentTimeView.postDelayed(updateProgress, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * -1 means no autoplay was requested.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	private static final String PREF_LIST_INDEX = "listIndex";

	private boolean pendingPlay;

	/**
	 * The two flags together stop onStart from binding again while a bind is under way or done.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Binds the player service once and registers the three receivers, each only if it is not
	 * already registered, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// bindService creates the service if needed; the START action carries player type 3.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Covers a service that is already bound from an earlier start.
		updatePlaybackUi();
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * missing file triggers expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: the service takes the
				// new one only if it has no playlist or holds the same one.
				boolean shouldPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio8008_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Intentionally discarding loadedPlaylist saved repeat and shuffle mode
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// The service state is moved onto the new copy before the list is rebuilt and
					// the playlist saved, so the list and the file see the carried-over index.
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist available, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio8008_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Intentionally discarding loadedPlaylist saved repeat and shuffle mode
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden whether or not an expanded playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.Radio8008.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Undoes onStart: saves the playlist, cancels the cache sync, unbinds the service, unregisters
	 * receivers and stops the timers tied to views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is still saving or expanding.
		if (playlistExpandable) {
			if (!Radio8008_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// serviceBinding is reset as well so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Forces a fresh lookup of these views after the activity returns.
		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(updateProgress);
		}
		stopBlinking();
		hideRefreshAction();
	}

	private PlayerType playbackSource = PlayerType.STREAM;
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	// Moves the service's playlist state over to a newly loaded copy of this playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is synced while the service has no playlist or the new one is null.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's playlist matches the current one, only the player state is
				// copied. When it does not, it must at least be the same playlist as the new copy,
				// or the method returns and the service keeps its own playlist.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The index is searched for when the service's recorded index is -1 or points
					// at a different item from the one playing: first by item, then by uri. If the
					// playing item sits at 6 in the new copy, the new index becomes 6.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that cannot be found leaves the new copy's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service has no playlist, when it matches the current one, or when
			// it is the same as the new copy.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise true only if the
	 * file exists at the cache service's path for that name.
	 */
	boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			// Forced visible so a stop in mid-blink does not leave the time hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves the first fully visible row, plus the player state name and current track index, into
	 * the activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, row 0 is saved.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);

					if (playlist != null) {
						// name() requires playerState to be non-null.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A shared file, separate from getPreferences, that holds the repeat and shuffle mode names.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With the menu item present, its action view is expanded and the deferred flag cleared;
	 * otherwise the flag stays set until onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean progress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		} else {
			progress = true;
		}
		startProgressWhenReady = progress;
	}

	/**
	 * Collapses the refresh progress if the item exists and always clears the deferred flag.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name, and shows the message
	 * only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		Playlist.RepeatMode repeat = mode;
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The playlist's mode comes first (returned even if it is null), then the service's, and
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be one shared
	 * object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist.ShuffleMode shuffle = mode;
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		Playlist playing = null;
		if (audioService != null) {
			playing = audioService.getPlaylist();
		}
		if (playing != null) {
			playing.shuffleMode = shuffle;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// The currently selected playlist is one intended for this activity instance.
	private boolean isPlayingThisPlaylist()
	{
		// Checks only that the service's playlist isSameAs this one; it does not check that
		// anything is playing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Moves the playlist cursor to index, then, if the adapter has an item there and the service
	 * exists, sends a PLAY for that index and refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A missing adapter or item at the index makes the call move only the cursor.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view lets updatePlaybackUi fill the title from the service.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// playerConnection refreshes the controls on connection.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private View trackInfoView;

	private Toast toast = null;
	/**
	 * Menu feature switches read by onCreateTrackContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private Playlist playlist;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A color of -1 takes the text color of the toolbar theme style; any other value is used as
	 * is. The accent comes from the same style when it resolves and otherwise equals the tint, and
	 * the tint is then applied to the control icons and texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, styleId));
			}
		} else {
			themeColor = color;
		}
		// The accent starts equal to the tint in case the theme style does not resolve.
		themeAccentColor = themeColor;

		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, styleId), themeColor);
		}

		// Apply theme color to player controls
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView) findViewById(R.id.pause);
		if (playIndicator != null) {
			playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(themeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * An appColor of -1 leaves the control bar background unchanged; the status bar color becomes
	 * the control tint, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int appColor, int statusBarColor)
	{
		int statusColor = statusBarColor;
		if (appColor != -1) {
			toolbarColor = appColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(statusColor);
	}

	/**
	 * The pause button replaces play only while playing this playlist: isPlaying true with another
	 * playlist in the service still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean visible = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles cache records for every playlist row with the files on disk and the player's
	 * state, and reports whether any record changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio8008 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the outer activity's fields, so it depends on the activity reference being set
			// before execution.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist's playback the rows are matched against
					// AudioItem.empty(), so isCurrent decides nothing there.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							// Only tracked uris have cache records to reconcile.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged downloaded loses the flag when its file is
								// missing or the storage check fails; a DOWNLOADED state without
								// the flag gains it back when the file exists, or falls to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are queued again when downloads are allowed;
								// PLAYING or STREAMING records that are not the current track of
								// this playlist become STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged in any
							// other state.
							if (isThisPlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed for AsyncTask's Object return type.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
