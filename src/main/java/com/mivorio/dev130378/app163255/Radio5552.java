/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView and drives playback by
 * sending play, pause, stop and skip intents to a bound AudioService, and it mirrors the service's
 * state in a small control bar through local broadcasts. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved as a JSON
 * file by Radio5552_PlaylistManager, whose results come back through PlaylistManagerReceiver. The
 * playlist and audioService fields are shared by most methods, and isCurrentPlaylistActive gates
 * most bar updates on the service holding this same playlist. onCreate builds the views and asks
 * for the playlist, onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the player buttons and, through the PlaylistAdapter interfaces,
 * receives row taps and builds each row's context menu. setupPlaylistAdapter creates the adapter
 * with this activity passed as the listener arguments.
 */
public class Radio5552 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog, which onCreateDialog and
	 * onPrepareDialog switch on. The prepare dialog is a progress spinner shown while a track's
	 * info is fetched, and the track-info dialog replaces it once results arrive.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PREPARE_TRACK_INFO = 3;

	private static boolean firstLaunch = true;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared against the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;

	/**
	 * Each receiver field is non-null while it is registered with broadcastManager. onStart
	 * creates and registers a receiver only when its field is null, and onStop unregisters it and
	 * nulls the field, so repeated starts do not register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so that a sync pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when updateRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh item once it is inflated. It is cleared when the expansion happens and by
	 * stopRefreshAction.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists. It is saved in instance state so a recreated activity keeps the item.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private Playlist playlist;
	private TrackInfoTask.StatusListener cacheListener;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in cacheServiceConnection. Methods that touch the cache check it for null, and several
	 * of them start AudioCacheService with an intent instead when it is missing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Created when the activity is constructed, so it posts to that thread's looper. The
	 * track-info callbacks post their dialog work through it instead of touching views directly.
	 */
	private final Handler handler = new Handler();

	/**
	 * Resolved once in onCreate while it is still -1. It names the app in the share text when
	 * nothing better is available.
	 */
	int appTitleResId = -1;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 when none.
	 * setupPlaylistAdapter or onServiceConnected consumes it once and resets it to -1 whether or
	 * not playback started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the playlist and the service are both present. Both
	 * consumers reset it afterwards.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when the playlist comes from Radio5552_PlaylistManager and its JSON file instead of
	 * directly from the resource arrays. It decides whether onRestart reloads the playlist and
	 * whether onStop saves it.
	 */
	private boolean playlistExpandable;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Shared by all instances of this activity. isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5552_activity_title);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Flips the current-time view between visible and invisible on each tick, so the time blinks
	 * while playback is paused. startTimeBlink and stopTimeBlink drive it, and a tick does nothing
	 * while the view is unknown.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Inflated in onCreateDialog and kept here so that onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. It is held in fields rather than in the view, so
	 * onSaveInstanceState can store it and onPrepareDialog can refill a recreated dialog after
	 * rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when the result arrives, on cancel, and in onDestroy. A non-null value is saved so onCreate
	 * can tell that a fetch was underway.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for pendingItem. It is kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it with interruption.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * A live stream whose URI equals this value skips the stream-info fetch and shows empty info
	 * instead. It is saved and restored with instance state. Because the field is volatile, its
	 * latest write is visible to every thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be on screen. onPrepareDialog fills the views
	 * only when it is set, so it must be true before showDialog. The dialog's OK button and its
	 * cancel both clear it.
	 */
	boolean showingTrackInfo;

	private int initialRotation = -1;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared on the next
	 * onPause.
	 */
	private boolean retained;

	private boolean timeBlinkOn = false;

	private int toolbarSwatchColor;
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
	 * and playTrackAt do not issue a second bind. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Switches for the context menu. onCreateTrackContextMenu adds an entry only when its flag is
	 * on, and onContextItemSelected ignores a selection whose flag is off. With these values,
	 * share is the only one of the ringtone, notification, alarm and share entries that is
	 * offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * One toast is reused by showToast, so quick repeated messages replace the visible text
	 * instead of queuing.
	 */
	private Toast toast = null;

	/**
	 * Pending sound request; both fields are -1 when nothing is pending. permissionRequestCode is
	 * the context-menu group (1 ringtone, 2 notification, 3 alarm). pendingRingtoneType holds the
	 * value that onContextItemSelected passes as ringtoneType, which is the track index, and
	 * setTrackAsRingtone reads it as itemIndex. Both values survive the trip through a permission
	 * prompt or the write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Runs the storage-permission step of setting a sound, storing the request first so a later
	 * permission result can finish it. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog
	 * or asks directly, and onRequestPermissionsResult completes the call. With the permission
	 * already granted, it calls setTrackAsRingtone at once and clears the pending state.
	 */
	private void requestRingtoneWithPermission(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the permission with the stored code. Cancel or any other button
				// drops the pending request, so a later result cannot act on it.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio5552.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				// The system's answer arrives in onRequestPermissionsResult with this request
				// code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Maps the menu group to a RingtoneManager type. For example, code 2 with track index
			// 5 sets track 5 as the notification sound. Unknown codes do nothing.
			switch (requestCode) {
			case 1:
				setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsRingtone(ringtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Finishes a request begun in requestRingtoneWithPermission. For codes 1 to 3,
	 * setTrackAsRingtone runs with the stored track index only when the first result is a grant,
	 * and an empty result array counts as a denial. Other codes go to the superclass. The pending
	 * fields are cleared in every case, so a denial leaves nothing behind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingRingtoneType,	RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request is pending, the flow continues with the storage-permission step; otherwise the
	 * pending request is dropped. The superclass still receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MANAGE_WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
						pendingRingtoneType != -1) {
					requestRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows a two-button alert. OK and Cancel report to the same click listener, which tells them
	 * apart by the button constant, while back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before Android 6.0 (API 23), modifying system settings needs no user grant, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
	 * device without a cellular radio, returns false. The result is used to hide and refuse the
	 * ringtone action.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * First step on API 23 and later when the app cannot write system settings. It stores the
	 * request, and on OK it opens this package's write-settings page for a result, which
	 * onActivityResult picks up. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app163255"));
					startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Ignores null or empty text. The toast is made once with an empty string, and after that only
	 * its text is replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Computes the control-bar tint and applies it. Color.WHITE means there is no usable swatch,
	 * so the toolbar theme's text color is used, and the previous tint is kept when the theme
	 * attribute is missing. Any other color is used as given. The accent is derived from the theme
	 * and this tint, and it falls back to the tint itself.
	 */
	private void applyToolbarColors(final int swatchColor) {
		if (swatchColor == Color.WHITE) {
			int theme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {

				int themeResourceId = ThemeUtils.getThemeStyle(this, theme);
				this.toolbarColor = ThemeUtils
						.getTextColor(themeResourceId);
			}
		} else {
			this.toolbarColor = swatchColor;
		}
		this.toolbarAccentColor = this.toolbarColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int themeResourceId = ThemeUtils.getThemeStyle(this, theme);
			this.toolbarAccentColor = ThemeUtils.getAccentColor(themeResourceId,
					this.toolbarColor);
		}

		// Apply to the player controls
		ImageView play = (ImageView) findViewById(R.id.play);
		// Tints only the play, pause, title, time and stop views, and skips each one the layout
		// lacks.
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(toolbarColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Label for a RingtoneManager type, used in error toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Hands the track at itemIndex to SetRingtoneService together with the playlist folder and the
	 * type. The checks run in this order: external storage mounted, playlist present, valid index,
	 * not a live stream, and phone service for a ringtone. Each failed check shows a toast and
	 * stops. The service reports back on the RINGTONE_SET and ERROR actions that onStart
	 * registers.
	 */
	private void setTrackAsRingtone(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist
						.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are still allowed on devices without a phone
					// radio.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this,
							SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM",
							item);
					serviceIntent.putExtra(
							"com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra(
							"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily, because it may not be cached yet and the layout may not contain
	 * it.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Makes index current in the local playlist, then asks the service to play it. Nothing is sent
	 * unless the adapter has an item at index and the service reference exists. trackTitleView is
	 * cleared so that updatePlaybackUi, which refetches the title only while that view is unknown,
	 * shows the new track's title. When not bound, the same intent is used to bind again.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the stopped-title
	 * checks still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis in
	 * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED
	 * installs the playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.action.LOAD",
				null, this,
				Radio5552_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5552_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist, which can
	 * be separate objects, then stores the mode name under PLAYLIST_MODE with a synchronous
	 * commit. The local variable shadows the field, so the second block touches only the service's
	 * copy. A non-empty toastText is shown as confirmation.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist playlist = audioService != null ? audioService.getPlaylist()
				: null;
		if (playlist != null)
			playlist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Follows the same pattern for repeat mode. The service is told through setRepeatMode, the
	 * local playlist field is set directly, and the mode name is committed under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * A null URI never counts as new, so a stream with no URI skips the fetch and shows empty
	 * info.
	 */
	private boolean isNewTrackInfoHtml(String nextHtml) {
		return nextHtml != null && !nextHtml.equals(lastBadHtml);
	}

	/**
	 * Builds the share line for an item, wrapped in the listening_to string. Title, artist, album
	 * and year combine as Song (Artist, Album, 1999), Song (Album, 1999) or Song (1999), and a
	 * title with none of the other fields stays bare. Shareable items get a space and their URI
	 * appended. With no title, the URI alone is used. With neither, the string is formatted around
	 * empty text.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
	 * result to the JSON file. A playlist carrying this screen's name, id and shuffle mode is set
	 * as the manager's current playlist before the service is started. The refresh progress starts
	 * here, and it stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio5552_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio5552/radio_playlist_163255_130378_5552";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio5552_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio5552_track_files);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio5552_track_titles);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio5552_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio5552_track_types);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5552_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Fills the track-info fields for a live stream and shows the dialog. The task and pending
	 * item are cleared first, so the progress dialog's cancel handler no longer acts. The view
	 * work is posted to handler, so it runs on that handler's thread whichever thread delivers the
	 * stream info.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PREPARE_TRACK_INFO);

					String infoText;
					// StreamInfo.empty() is compared by reference as the marker for no data. When
					// a song title is present, the dialog title is the playlist title, two line
					// separators, then the song title.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online field selects the online text. The following lines
						// list status, current and unique listeners, peak, maximum and bitrate,
						// separated by the platform line separator.
						int statusTextId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						infoText =
								getString(statusTextId) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						infoText = "";
					}

					// Stream info supplies no tag fields, so artist, album and year are blanked
					// and their sections hide. The scroll restarts at the top.
					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Must be set before showDialog, since onPrepareDialog fills the views only
					// while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info",
							isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, using 0 when the
	 * layout manager returns -1 because no row is fully visible. When a playlist exists, it also
	 * stores the player state and current index. setupPlaylistAdapter scrolls back to the stored
	 * row. Nothing is stored before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The first three keys live in the per-activity getPreferences file, and the two mode keys
	 * live in the getAudioPreferences file.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	/**
	 * Stores the track-info state so a rotation can rebuild it. A pending item is serialized so
	 * onCreate can see that a fetch was underway. The scroll offset is read from the live view and
	 * written only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putSerializable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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

		// The refresh flags, the expandable flag and the status text are saved as well, so
		// onCreate can restore the menu and the title without waiting for a reload.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A managed dialog is built here the first time its id is shown or after removeDialog, and it
	 * is reused otherwise. onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		// Indeterminate spinner for the fetch. Cancelling it cancels the running task with
		// interruption, clears the pending item and removes the dialog, so the next showDialog
		// builds a fresh one and starts a new fetch.
		case DIALOG_PREPARE_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PREPARE_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. For the info dialog it sets the title, falling back to
	 * track_has_no_title, and shows each of the artist, album, year, stream-statistics and
	 * description sections only when its text is non-empty, hiding heading, divider and text
	 * together. For the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// For example, a live stream leaves artist, album and year empty, so the dialog
				// shows only the title, the stream statistics when there are any, and the
				// description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the info text
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the saved offset is applied after the dialog has laid
							// out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PREPARE_TRACK_INFO) {
			// Chooses the fetcher by item kind. A live stream uses StreamInfoTask on its URI,
			// unless that URI equals lastBadHtml, in which case the dialog opens with empty stream
			// info. An asset track reads tags from the packaged file, and anything else reads tags
			// remotely through RemoteInfoTask. The running task is kept in trackInfoTask so that
			// cancel can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Shared by the asset and remote paths. It clears the pending state, then posts to
				// the handler to swap the spinner for the info dialog.
				MetadataListener listener = new MetadataListener() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						// Tags that could not be read count as empty.
						final String title = metadata != null ? metadata.title : "";
						final String artist = metadata != null ? metadata.artist : "";
						final String album = metadata != null ? metadata.album : "";
						final String year = metadata != null ? metadata.year : "";
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PREPARE_TRACK_INFO);
									// An empty tag title falls back to the playlist title, and in
									// this path the description comes from the playlist item.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined to the item URI: folder
						// audio and URI a.mp3 give audio/a.mp3. A null or empty folder uses the
						// URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PREPARE_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the spinner is removed on a later
			// handler pass and the case is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PREPARE_TRACK_INFO);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * When sharing is enabled, the share item is forced into the action bar with its icon;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set. It is
	 * stored in refreshItem, and a progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for the items handled here and otherwise defers to the superclass. The two
	 * shuffle items change the mode and still pass on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Scrolls only when the service holds this playlist and has a track, and puts the
			// current row at the top.
			if (isCurrentPlaylistActive() && audioService.hasTrack()) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// Chooses the share text in this order. First comes the service's now-playing text,
			// unless it is the no_track placeholder, plus the current item's URI when that item is
			// shareable. Next is the local playlist's current item through getListeningText. If
			// the text is still empty, it is the app name wrapped in listening_to.
			String shareStatus = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null
						&& currentTitle.length() > 0
						&& !currentTitle
								.equals(getString(R.string.no_track))) {
					shareStatus = getString(R.string.listening_to,
							currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareStatus.length() > 0)
						shareStatus += " ";
					shareStatus += currentItem.uri;
				}
			} else {
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareStatus = getListeningText(currentItem);
				}
			}
			if (shareStatus.length() == 0) {
				shareStatus = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, appTitleResId));
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
			startActivity(sharingIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the manager rebuilds the playlist.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio5552");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		default:
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels any running info fetch and clears the pending item and service reference, so a late
	 * callback finds no pending state.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A white album color counts as no color, so the control-bar background is left alone and only
	 * the text tint changes, through applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int albumArtColor, int textColor) {
		if (albumArtColor != Color.WHITE) {
			this.toolbarSwatchColor = albumArtColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the control-bar buttons and the shuffle and repeat indicators. Play, pause and stop
	 * do nothing until the service reference exists.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio5552");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// When the service is on another playlist, previous and next only move this playlist's
			// cursor and redraw the list, without starting playback. Otherwise the service itself
			// skips.
			if (!isCurrentPlaylistActive()) {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent skipIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(skipIntent);
			}
			break;
		case R.id.next:
			if (!isCurrentPlaylistActive()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent skipIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(skipIntent);
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
			// playlist or mode counts as OFF, so the first tap turns on single-track repeat.
			Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeatMode) {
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
			break;
		default:
			break;
		}
	}

	/**
	 * Each menu entry carries the track index as its item id and the action as its group id: 6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
	 * invalid index gets no entries, and the info entry needs a non-null item.
	 */
	@Override
	public	void	onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set by onCreateTrackContextMenu and uses the item id as the track
	 * index. An item id of -1 and unknown groups go to the superclass. Every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			// Sound actions go through two permission steps: on API 23 and later the
			// write-settings grant comes first, then the storage permission. The group id doubles
			// as the permission request code.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(item.getGroupId(), id);
				} else {
					requestWriteSettingsPermission(item.getGroupId(), id);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(item.getGroupId(), id);
				} else {
					requestWriteSettingsPermission(item.getGroupId(), id);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(item.getGroupId(), id);
				} else {
					requestWriteSettingsPermission(item.getGroupId(), id);
				}
			}
			break;
		case 4:
			if (shareContextEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String text = getListeningText(audioItem);
						if (text.length() == 0) text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appTitleResId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog, because onPrepareDialog for the
					// progress dialog reads it to start the fetch.
					pendingItem = audioItem;
					showDialog(DIALOG_PREPARE_TRACK_INFO);
				}
			}
			break;
		}
		// Download and play. A PLAY intent for AudioService is built naming the track index,
		// playlist id, manager prefix and title, and it carries a PendingIntent that reloads the
		// JSON playlist. The whole intent is wrapped in a PendingIntent that goes to the cache
		// download as its auto-play intent. Live streams and items that cannot be downloaded are
		// skipped.
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(id);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					int notificationId = IdGenerator.next();
					String title = trackItem.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY",
							null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX",
							Radio5552_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
					}
					Intent managerIntent = Radio5552_PlaylistManager.createLoadIntent(this,
							"Radio5552_playlist.json");
					// Each PendingIntent gets a new IdGenerator request code, so it is not matched
					// to an earlier one for the same component and returned with stale extras.
					PendingIntent load = PendingIntent.getService(
							this,
							IdGenerator.next(), managerIntent,
							0);
					playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", load);
					PendingIntent autoPlayIntent = PendingIntent.getService(
							this, notificationId, playIntent, 0);
					// With the cache service bound, the download is requested directly; otherwise
					// AudioCacheService is started with the same URI and auto-play intent.
					if (autoPlayIntent != null) {
						// Download and play this file
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", trackItem.uri);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
					} else {
						// Notify the user in a toast and stop
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio5552");
				}
			}
			break;
		// Queues a download without playing, using the same bound-or-start fallback.
		case 12:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(id);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(trackItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", trackItem.uri);
						serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(id);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio5552");
			break;
		// Pause, like stop below, acts only when the service holds this playlist and id is its
		// current track.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Reset rewinds the player for the current track and zeroes its cached progress. For any
		// other track, only the cached progress is zeroed, which needs the cache service. The list
		// redraws only when something was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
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
		// Deletes the cached file directly or through a DELETE intent to AudioCacheService.
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(id);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(trackItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", trackItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Takes the shuffle mode from the local playlist first, then from the service, and falls back
	 * to SEQUENTIAL. The first branch returns the playlist's value even when that value is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * PlaylistManagerReceiver applies this mode to loaded and expanded playlists, so repeat starts
	 * OFF after each of them.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
	 * file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Attaches the current playlist to the list, creating the adapter on first use and swapping
	 * its playlist after that, then scrolls to the saved row. When both the playlist and the
	 * service exist, it handles auto-play. A pending autoPlayTrack plays if the service is stopped
	 * or paused on a different playlist, and it is cleared even when it did not play. Otherwise
	 * track 0 plays under the same condition when autoPlayFirst is set.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, this.playlist, R.layout.audio_list_row_radio5552));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Expands the refresh item's action view now, or records the request in startProgressWhenReady
	 * when the menu is not built yet.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Refreshes only expandable playlists on return to the screen. An EXPANDED status rebuilds the
	 * playlist from resources, a SAVED status reloads the file with 86400000 ms (24 hours) as the
	 * maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio5552_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the audio service unless a bind is already held or in progress, then registers the
	 * three local receivers. broadcastManager is set in onCreate, which runs before onStart.
	 * updatePlaybackUi does nothing until the service is connected and holds this playlist.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listen to the audio service through the local broadcast manager.

		if (audioServiceReceiver == null) {
			// Covers the state, now-playing text, position, track change and error broadcasts of
			// the audio service.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Listen to the ringtone service through the local broadcast manager.

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(getActivityTypeForAnalytics(), "Play",
				"Radio5552");
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise, so play is shown even while
	 * another playlist plays. Each button is looked up lazily while its field is missing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the bar from the service only when the service holds this playlist. The title is
	 * refetched only while trackTitleView is unknown, which playTrackAt and onStop arrange. A
	 * position of -1 shows 0:00. While playing, the one-second progress poll is restarted, and
	 * removing pending callbacks first keeps a single poll chain.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos)
						: "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Sets the playlist as the manager's current playlist before asking the manager to save it
	 * under the JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.action.SAVE",
				null, this,
				Radio5552_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio5552_playlist.json");
		Radio5552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, and cancels the sync task. It
	 * unbinds the service and clears both bind flags so the next onStart binds again, then
	 * unregisters the receivers and forgets cached views. Finally it stops the progress poll, the
	 * blink and the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio5552_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		stopTimeBlink();

		stopRefreshAction();
	}

	/**
	 * True only when the service reference exists and its playlist is the same as this screen's
	 * according to Playlist.isSameAs.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the playlist to the audio service, keeping the track it is currently on
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from the current field but is the same list
				// as newPlaylist, the service's position is carried over. The service's current
				// index is used if it still points at the service's current item; otherwise the
				// current item is looked up in newPlaylist by item, then by URI. For example, if
				// the current item sits at index 2 of newPlaylist, newPlaylist becomes current at
				// 2. An unrelated service playlist returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, or had one that matched or was the same
			// list. The service then takes newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs the bound cache service to map the stored file name to a path, then checks that the
	 * file exists on disk. A null or empty name counts as unavailable.
	 */
	private boolean isCachedFileAvailable(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getCachedPath(localPath)).exists();
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time visible after stopping, so the blink cannot leave it hidden. Nothing happens
	 * while the view is unknown.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean showsDuration() {
		return false;
	}

	private static boolean showsProgress() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Passed to setAutoPlay in onServiceConnected, so the service's own auto-play is switched off
	 * when this screen hands over or adopts the playlist.
	 */
	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The order of steps matters. The broadcast manager exists before onStart registers receivers,
	 * the control-bar stub is inflated before the buttons are looked up, and the layout manager is
	 * in place before setupPlaylistAdapter scrolls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio5552_activity_title);

		ViewStub bar = (ViewStub) findViewById(R.id.music_controls);
		if (bar != null) {
			bar.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id set in the inflated layout instead of overriding it.
			bar.setInflatedId(View.NO_ID);
			View inflated = bar.inflate();
			if (inflated == null)
				bar.setVisibility(View.GONE);
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleResId == -1) {
			appTitleResId = AppNameResolver.resolveId(this);
		}

		// trackHasInfo records that an info fetch was underway when the previous instance was
		// destroyed.
		boolean trackHasInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			trackHasInfo = pendingItem != null;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh launch, so recreation after rotation does not
		// replay the auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is already loading, no second load request is sent.
		boolean isLoading = Radio5552_PlaylistManager.isLoading(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio5552_track_types, R.array.Radio5552_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The file is loaded with 86400000 ms as the maximum age normally, and with 0 when
				// the track-info dialog was open or a fetch was underway.
				long maxAgeMillis = !showingTrackInfo &&
						!trackHasInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays and attached to the list without a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio5552/radio_playlist_163255_130378_5552";
				builder = builder.fromResources(this,
						R.array.Radio5552_track_files,
						R.array.Radio5552_track_titles,
						R.array.Radio5552_track_descriptions,
						R.array.Radio5552_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		} else {
			// The flags are recomputed only on a fresh launch, since after recreation they come
			// from saved state. A running expansion restarts the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio5552_track_types, R.array.Radio5552_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5552_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// White selects the toolbar theme's text color as the starting tint.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the
	 * manager's current playlist with repeat OFF and the previous shuffle mode, sync it with the
	 * service and rebind the adapter. Only the loaded case saves it again and refreshes the
	 * control bar, and only the expanded case stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced: the service counts as active for this
				// screen when it has no playlist or holds the old one.
				boolean isActive = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the swap, so the shuffle mode comes from the previous playlist, then
				// the service, then SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio5552_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupPlaylistAdapter();
					// Saving right after loading writes the playlist back with the applied modes.
					savePlaylist();
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsDuration();
					showsProgress();
					updatePlaybackUi();
					// A paused player resumes the time blink after the reload.
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					isAutoPlayEnabled();
				}
			} else if ("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist could be loaded, so expand it now
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActive = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio5552_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupPlaylistAdapter();
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoPlayEnabled();
				}
				stopRefreshAction();
			} else if ("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.Radio5552.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING needs action here, which is
					// stopping the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and with
	 * the player's state, off the main thread. The activity field must be set before execute,
	 * because doInBackground reads the playlist and both services through it. The loops stop early
	 * once cancelled, and onPostExecute redraws the list only when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Radio5552 activity;

		@Override
		protected Boolean doInBackground(Object[] objects) {
			boolean dataChanged = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				// A downloaded flag survives only while on Wi-Fi with its file present.
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Update to match the service
					boolean activeService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist an empty item is used, so no row
					// counts as current.
					AudioItem currentItem = activeService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean matchesCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// For example, an item flagged downloaded is unflagged while on
								// mobile data or once its file is gone. An item in state
								// DOWNLOADED but not flagged is flagged when on Wi-Fi with its
								// file, and reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued items are resubmitted when downloads are allowed. Items
								// marked PLAYING or STREAMING that are not the service's current
								// track become STOPPED.
								if (online && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!activeService || !matchesCurrentItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// from the player's state. A current track that is neither playing nor
							// paused keeps its status.
							if (activeService && matchesCurrentItem) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, state);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without the service, only check the downloaded files
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Boolean dataChanged) {
			if (!this.isCancelled() && dataChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * Updates the control bar from the audio service's broadcasts and ignores all of them while
	 * the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

				// The state extra is parsed with valueOf, so a missing or unknown name throws.
				// Preparing shows the new title, the pause button and zero progress. Stopped
				// clears the progress and blanks the title unless it shows no_track. Playing
				// restarts the progress poll, and Paused starts the blink.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					showsDuration();
					showsProgress();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra defaults to 0, and the time text is updated even when there
				// is no seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				} else {
					showsProgress();
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String displayTitle = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				if (displayTitle != null && displayTitle.length() != 0) {
					// A stopped player keeps the blank title unless it shows the default one
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						displayTitle = "";
					}
				} else {
					// An empty now-playing text shows the no_track placeholder.
					displayTitle = getString(R.string.no_track);
				}
				setTrackTitle(displayTitle);
			} else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				// Error messages from the service replace the title line.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Polls the service position once a second while playing. It reschedules itself on the seek
	 * bar, or on the time view when there is no seek bar, and the chain ends on the first run
	 * after playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(formatTime(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					showsProgress();
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(formatTime(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Many methods check it for
	 * null because it stays unset until the bind completes.
	 */
	private AudioService audioService;

	/**
	 * On connection, the binder's referenced service is stored, the bar is refreshed, and a paused
	 * player starts the blink. If the service already holds a non-empty playlist that is the same
	 * list, the activity adopts the service's object so both share position and state. If the
	 * service holds no playlist or an empty one, it takes this one, and a different playlist is
	 * left alone. Any pending autoPlayTrack or autoPlayFirst is then consumed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			showsProgress();
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				if (autoPlayTrack >= 0) {
					// Plays only when the service is stopped, or paused on another playlist, so a
					// paused track of this list is not restarted.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentPlaylistActive())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, selects its audio_cache.dat file, then has it load and merge this
	 * screen's Radio5552_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio5552_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheListener = null;
			isAutoPlayEnabled();
		}
	};
}
