/*
 * Shows a list of radio stations or tracks, built from resource arrays or from a JSON file kept by
 * Radio136547_PlaylistManager, and drives playback by sending intents to a bound AudioService.
 * onCreate builds or requests the playlist, onStart binds the service and registers local
 * broadcast receivers, and those receivers plus the service connection keep the list, title,
 * play/pause buttons and elapsed time in step with the service; onStop undoes the binding and
 * registrations. Each row's context menu leads to track info, shown first through progress dialog
 * 3, whose onPrepareDialog starts a background lookup, then through info dialog 2, which is filled
 * from the trackInfo* fields. The menu also offers ringtone, notification and alarm settings
 * behind a chain of permission steps, sharing, and cache actions. Shuffle and repeat choices go to
 * shared preferences, and the list position, track-info fields and any pending lookup survive
 * recreation through the saved instance state.
 */
package com.mivorio.dev130378.app163255;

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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.ref.WeakReference;

public class Radio136547 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

  private static boolean enabled = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

  /**
   * Background colour from onToolbarSwatchReady, applied to the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle; saved under "StatusText" so the title comes back after
   * recreation, and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
   * so every playback path checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Filled by cacheConnection; when it is null, the cache actions in onContextItemSelected start
   * AudioCacheService with intents instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled in onStop, so a running sync ends with the visible lifetime of the screen.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the info dialog; reset to 0 for new info, saved in
   * onSaveInstanceState and applied again on the next prepare of dialog 2.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog sections, filled by fillTrackInfo or TrackInfoCallback;
   * onPrepareDialog hides any section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; saved as "GettingTrackInfo" so the lookup restarts after
   * recreation, and cleared once a result arrives or the lookup is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task; the progress dialog's cancel, the callbacks' onInfoCancelled and
   * onDestroy cancel it and null it.
   */
  TrackInfoTask2 trackInfoTask;
  /**
   * Uri of the last live stream whose status lookup gave no data; isNewBadHtml compares against it
   * so that stream skips the lookup next time. Declared volatile so a write made on one thread is
   * seen by others.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays need expanding by the playlist manager; only then does the list
   * go through the JSON file, and onRestart and onStop act on it.
   */
  private boolean playlistExpandable;
  /**
   * When set, refreshList or onServiceConnected plays track 0 once both the playlist and the
   * service exist, then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item; null until the options menu is built or when the menu drops it, which is
   * why refresh requests may be deferred through startProgressOnReady.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh that started before the menu existed, so onCreateOptionsMenu can start the
   * animation when the item appears.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
   * playlists.
   */
  private boolean needRefresh;
  /**
   * True while the info dialog should be showing; cleared by its OK and cancel handlers and saved
   * so the dialog is rebuilt after recreation.
   */
  boolean showingTrackInfo;
  /**
   * The screen's own list; the service may hold a different one, and isSameAs comparisons against
   * the service's list decide whether service events concern this screen.
   */
  private Playlist playlist;
  private TrackInfoTask.StatusListener cacheListener;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId, and the share
   * fallbacks pass it to getAppName.
   */
  int accentColor = -1;
  /**
   * Set-as action waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
   * none. Together with pendingTrackIndex it carries the choice across dialogs, the settings
   * screen and the permission prompt; both reset to -1 once handled or declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * toolbarColorA tints the playback controls and their text; toolbarColorB is the theme accent
   * derived from it in applyToolbarColor.
   */
  private int toolbarColorA = -536870913;
  private int toolbarColorB = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbind; bindRequested stops onStart or
   * playTrack from binding again while a bind is already in flight. onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the context menu entries and their handling in onContextItemSelected;
   * only share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Flipped on each blink tick, so the elapsed time alternates between shown and hidden.
   */
  private boolean progressToggle = false;
  /**
   * Created while the activity is constructed, so it posts to the main thread; the info callbacks
   * use it to touch dialogs from there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int defaultRotation = -1;
  /**
   * Row to play from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
   * onServiceConnected or refreshList first has both a playlist and the service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binder, then reconciles this screen's playlist with the service's
   * and handles any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds only a weak reference, so get() may return null; later steps check
      // audioService for that reason.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation so title, time and buttons show as soon as the
      // connection exists; a paused service makes the time start blinking.
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingThisPlaylist())
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }

      // If the service already holds a non-empty list equal to ours, this screen adopts the
      // service's instance so both share one current index and state. If the service holds nothing
      // or an empty list, it is given ours. A different non-empty list is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Plays the requested row only if the service is stopped, or paused on another list, so a
        // paused or running track of this list is not restarted. Example: launched with
        // AutoPlayTrack 2 while the service plays this list, nothing is started but the request is
        // still cleared.
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped())
                  || ((audioService.isPaused()) && (!isPlayingThisPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          // Returning here stops autoPlayPending from starting track 0 as well, so at most one
          // auto-play happens per connection.
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Stores the cache service once bound and points it at its data files; the disconnect handler
   * drops the service's listener.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // selectFile runs before loadAndMerge; loadAndMerge is given this screen's own cache file.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio136547_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  /**
   * Blinks the elapsed time while playback is paused: startBlinking runs it when the state is
   * Paused and stopBlinking ends it.
   */
  private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
        progressToggle = (!progressToggle);
      }
    }
  });

  /**
   * Polls the service position once a second and re-posts itself only while the service is
   * playing, so the poll ends by itself on pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
            timeCurrentView.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item as "title (artist, album, year)", keeping only the non-empty
   * parts, and adds the uri when the item is shareable. Example: title "Song", artist "A", empty
   * album, year "1999" gives "Song (A, 1999)". With no title the uri alone is used, and a null
   * item leaves the inserted text empty. The result always goes through the listening_to format
   * string.
   */
  private String BuildNowPlayingText(AudioItem item) {
    String str1 = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          String str2 = title + " (";
          if (haveArtist) {
            str2 = str2 + artist;
            if (haveAlbum) {
              str2 = str2 + ", " + album;
            }
            if (haveYear) {
              str2 = str2 + ", " + year;
            }
          } else if (haveAlbum) {
            str2 = str2 + album;
            if (haveYear) {
              str2 = str2 + ", " + year;
            }
          } else if (haveYear) {
            str2 = str2 + year;
          }
          title = str2 + ")";
        }
        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        str1 = title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          str1 = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * Second step of a set-as request. Without the storage permission it either explains first
   * through a dialog or asks directly, using the request code so onRequestPermissionsResult knows
   * which action to finish. With the permission it maps request code 1, 2 or 3 to ringtone type 1,
   * 2 or 4 and calls setAsRingtone at once.
   */
  private void RequestStorageAndSetAs(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // The dialog's OK asks for the permission with the stored request code; cancel or back
        // clears the pending fields.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Any answer but OK drops the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio136547.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        pendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        },
                new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        // Returning keeps the pending fields so the dialog's answer can still use them.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request code 3 (alarm) becomes type 4, the value ringtoneTypeName names alarm_sound; types 1
    // and 2 pass through unchanged.
    switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, 1);
        break;
      case 2:
        setAsRingtone(trackIndex, 2);
        break;
      case 3:
        setAsRingtone(trackIndex, 4);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load this screen's JSON playlist with the given maximum
   * age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMs) {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.action.LOAD", null, this, Radio136547_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136547_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(intent);
  }

  /**
   * Ends a lookup: clears the task and pending item, then on the main thread swaps progress dialog
   * 3 for info dialog 2 with fresh fields and scroll offset. The analytics label depends on
   * isNewBadHtml, and StreamInfoCallback records a failed stream before calling here, so an empty
   * stream result logs "Invalid 7.html".
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Fills the info fields for a live stream. With stream data the title becomes the item title,
   * two line separators and the current song title, and the SHOUTcast section lists status,
   * listeners, peak, maximum and bitrate on separate lines. Without data only the item title
   * remains and the SHOUTcast section stays empty, so onPrepareDialog hides it.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcast;
    if ((info != null) && (info != StreamInfo.empty())) {
      String newLine = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
      shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
              + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
              + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
              + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Streams carry no tag data, so artist, album and year are always blank and their sections
    // hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; back or
   * outside taps go to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Receives file tag data for a non-stream item. It holds the activity weakly so a slow lookup
   * does not keep a finished screen alive, and posts its UI work to the activity's handler.
   */
  static class TrackInfoCallback implements MetadataListener {
    WeakReference<Radio136547> activity;
    AudioItem item;

    TrackInfoCallback(Radio136547 radio, AudioItem audioItem) {
      activity = new WeakReference<Radio136547>(radio);
      item = audioItem;
    }

    @Override
    public void onMetadata(final TrackMetadata metadata) {
      // The file's tags fill artist, album and year; tags that could not be read leave them blank.
      final Radio136547 radio = activity.get();
      // A null activity means the screen was collected; the result is then dropped.
      if (radio != null) {
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        if (radio.handler != null) {
          radio.handler.post(new Runnable() {
            @Override
            public void run() {
              radio.removeDialog(3);
              radio.trackInfoTitle = item.title;
              radio.trackInfoShoutcast = "";
              radio.trackInfoArtist = metadata != null ? metadata.artist : "";
              radio.trackInfoAlbum = metadata != null ? metadata.album : "";
              radio.trackInfoYear = metadata != null ? metadata.year : "";
              radio.trackInfoDescription = item.description;
              radio.trackInfoScrollY = 0;
              radio.showingTrackInfo = true;
              radio.showDialog(2);
              Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
            }
          });
        }
      }
    }

    /**
     * Cancels the running lookup and removes the progress dialog, but only if a task is still
     * recorded; the pending item is cleared either way.
     */
    public void onInfoCancelled() {
      Radio136547 radio = activity.get();
      if (radio != null) {
        if (radio.trackInfoTask != null) {
          radio.trackInfoTask.cancel(true);
          radio.trackInfoTask = null;
          radio.removeDialog(3);
        }
        radio.pendingItem = null;
      }
    }
  }

  /**
   * Receives live stream status for the info dialog; also holds the activity weakly.
   */
  static class StreamInfoCallback implements StreamInfoTask.ExpandListener {
    WeakReference<Radio136547> activity;
    AudioItem item;

    StreamInfoCallback(Radio136547 radio, AudioItem audioItem) {
      activity = new WeakReference<Radio136547>(radio);
      item = audioItem;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
      Radio136547 radio = activity.get();
      if (radio != null) {
        // Remember a stream whose 7.html could not be read so it is not queried again
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
          radio.lastBadHtml = item.uri;
        }
        // Shows whatever arrived, so a failed lookup still opens the dialog with the plain item
        // info.
        radio.showTrackInfo(item, streamInfo);
      }
    }

    /**
     * onStreamInfo(StreamInfo.empty()) follows, which remembers the stream.
     */
    @Override
    public void onError(String streamInfo, int errorCode) {
    }

    /**
     * Same cancel handling as TrackInfoCallback.onInfoCancelled.
     */
    public void onInfoCancelled() {
      Radio136547 radio = activity.get();
      if (radio != null) {
        if (radio.trackInfoTask != null) {
          radio.trackInfoTask.cancel(true);
          radio.trackInfoTask = null;
          radio.removeDialog(3);
        }
        radio.pendingItem = null;
      }
    }
  }

  /**
   * Posted when an asset file cannot be opened; shows the info dialog without stream or tag data.
   */
  static class IoErrorCallback implements Runnable {
    WeakReference<Radio136547> activity;
    AudioItem item;

    IoErrorCallback(Radio136547 activity_, AudioItem item_) {
      activity = new WeakReference<Radio136547>(activity_);
      item = item_;
    }

    @Override
    public void run() {
      Radio136547 radio = activity.get();
      if (radio != null) {
        radio.showTrackInfo(item, StreamInfo.empty());
      }
    }
  }

  /**
   * Posted when dialog 3 is prepared with no pending item; it cancels any task and removes the
   * progress dialog so it does not spin forever.
   */
  static class NullItemCallback implements Runnable {
    WeakReference<Radio136547> activity;

    NullItemCallback(Radio136547 activity_) {
      activity = new WeakReference<Radio136547>(activity_);
    }

    @Override
    public void run() {
      Radio136547 radio = activity.get();
      if (radio != null) {
        if (radio.trackInfoTask != null) {
          radio.trackInfoTask.cancel(true);
          radio.trackInfoTask = null;
        }
        radio.removeDialog(3);
        radio.pendingItem = null;
      }
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, which may be the same
   * object, and stores its enum name under "PLAYLIST_MODE". A toast is shown only for a non-empty
   * message, so the options menu, which passes null, changes the mode silently.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the stored mode is on disk before the toast appears.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Like setShuffleMode, but the service is told through setRepeatMode and the value is stored
   * under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * False for a null or empty path or when the cache service is unbound; otherwise it checks that
   * the file at the service's resolved path exists on disk.
   */
  private boolean isCachedFileAvailable(String cachePath) {
    return (audioCacheService != null) && (cachePath != null) && (cachePath.length() > 0)
            && new File(audioCacheService.getCachedPath(cachePath)).exists();
  }

  /**
   * True for any non-null uri other than the one stored in lastBadHtml. Only the last failure is
   * kept: if stream A fails and then stream B fails, A is looked up again next time.
   */
  private boolean isNewBadHtml(String htmlSource) {
    return (htmlSource != null) && (!htmlSource.equals(lastBadHtml));
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only while the service plays this screen's playlist. Playback of another list
    // shows Play. Exactly one of the two buttons is visible.
    boolean pause = playing && isPlayingThisPlaylist();
    // Buttons are looked up lazily, so this works when called before onCreate has cached them, and
    // does nothing for a layout without them.
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (pause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (pause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Hands a newly loaded list to the service while keeping its current track. If the service's
   * list is not equal to this screen's current one and not the same as the new one, it is playing
   * another list and is left untouched. Otherwise the index is taken from the service's list when
   * that index still holds the service's current item, or else found in the new list by item and
   * then by uri.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // Example: the service's list reports index 4, but its current item has uri X and sits
          // elsewhere; indexOf misses, indexOfUri(X) returns 7, and the new list's current index
          // becomes 7.
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
            AudioItem curTrack = audioService.getCurrentItem();
            if (curTrack != null) {
              trackIndex = newPlaylist.indexOf(curTrack);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(curTrack.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index not found stays -1 and fails isValidIndex, so the new list keeps its own
          // current index.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The player state is copied whenever the service has a list, so the adapter can mark the
        // playing row.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the text of the last one rather than creating
   * another.
   */
  private void showToast(String message) {
    // Null or empty messages show nothing.
    if ((message != null) && (message.length() > 0)) {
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
   * First step of a set-as request when system settings cannot be written. OK opens the system
   * page for this package with request code 50; onActivityResult then checks the grant and
   * continues to RequestStorageAndSetAs with the stored code and row.
   */
  private void RequestWriteSettingsAndSetAs(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                    startActivityForResult(intent, 50);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * -1 means take the text colour from the toolbar theme; any other value is used as given. If the
   * theme resolves to 0 and -1 is passed, the previous colour is kept. toolbarColorB falls back to
   * toolbarColorA when the theme gives no accent.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        toolbarColorA = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
      }
    } else {
      toolbarColorA = color;
    }

    toolbarColorB = toolbarColorA;
    int themeRes2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes2 != 0) {
      toolbarColorB = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes2), toolbarColorA);
    }

    // Play, pause, stop, title and elapsed time all take the same colour; SRC_IN repaints each
    // icon's shape in that colour.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarColorA);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(toolbarColorA);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Final step of a set-as request. In order it checks that external storage is mounted, that a
   * playlist exists, that the row holds an item, that it is not a live stream, and, for type 1
   * only, that the device has a phone. Each failure shows a long toast; on success the item, the
   * playlist folder and the type go to SetRingtoneService.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      String typeName = ringtoneTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      toast.show();
    } else if (playlist == null) {
      Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      toast.show();
    } else {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }

      if (item == null) {
        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
        toast.show();
      } else if (item.type.isLiveStream()) {
        String typeName = ringtoneTypeName(ringtoneType);
        String displayName = getString(R.string.unable_to_set_live_stream, typeName);
        Toast toast = Toast.makeText(this, displayName, Toast.LENGTH_LONG);
        toast.show();
      } else if (!hasPhoneService() && ringtoneType == 1) {
        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
        toast.show();
      } else {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
        String folder = playlist.folder;
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
    }
  }

  /**
   * Looks the view up lazily, since onStop and other paths may run before it is cached.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * Marks the row current in this screen's list, then gives the service the list and a play intent
   * carrying the index. It needs recyclerView set by onCreate, and does nothing when the adapter
   * has no item for the row or the service is not bound.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);

      // Clearing the cached title view makes refreshPlaybackUi, which sets the title only when
      // this is null, show the new track's text.
      trackTitleView = null;

      // If the service is not bound yet, binding with the same intent connects it, and
      // bindRequested keeps onStart from binding a second time.
      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, serviceConnection, 1);
      } else refreshPlaybackUi();
    }
  }

  /**
   * Also stores the text in statusText so it is saved across recreation.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else; request codes
   * are mapped to these types before any call reaches here, e.g. request 3 becomes type 4.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String result;
    switch (ringtoneType) {
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 1:
        result = getString(R.string.ringtone);
        break;
      case 4:
        result = getString(R.string.alarm_sound);
        break;
      case 2:
        result = getString(R.string.notification_sound);
    }
    return result;
  }

  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. First the
   * manager's shared playlist is set to an empty builder result with the same name and id as the
   * static list, keeping the current shuffle mode and resetting repeat to OFF. The refresh
   * animation runs until PLAYLIST_EXPANDED or an expansion error hides it.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136547_PlaylistManager.class);
    Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
    pb.name = "Radio136547/radio_playlist_163255_130378_136547";
    pb.source = Playlist.PlaylistSource.AUTOMATIC;
    pb.shuffleMode = getPlaylistMode();
    pb.repeatMode = Playlist.RepeatMode.OFF;
    pb.id = getClass().getName();
    Radio136547_PlaylistManager.setSharedPlaylist(pb.build());
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136547_track_files);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136547_track_titles);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136547_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136547_track_types);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136547_playlist.json");
    // With this extra set the expanded list is also written to the JSON file, which is why the
    // EXPANDED branch of PlaylistManagerReceiver does not save it again.
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to the
   * row saved by savePlaylistState. With both a playlist and a service it handles a pending
   * auto-play with the same rules as onServiceConnected; without them the requests stay set for
   * the connection to handle.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136547));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // getPreferences uses a file private to this activity, unlike getPrefs, which names a shared
    // file.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(position);
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With nothing to play, this returns before autoPlayPending is touched.
        if (!autoPlayPending) return;
        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Shuffle and repeat modes go to this named file; list position and player state go to the
   * activity's own preferences.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of preference: this screen's list, then the service's mode, then SEQUENTIAL when neither
   * exists.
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
   * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
   * state and current index. refreshList reads "listIndex" back to restore the scroll position.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Test used throughout to ignore service state and broadcasts that belong to another list.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Makes the time visible again so a stop during the hidden phase of a blink does not leave it
   * blank.
   */
  private void stopBlinking() {
    if ((progressTicker != null) && (timeCurrentView != null)) {
      progressTicker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks setting a
   * ringtone.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService("phone");
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Without a menu item yet, startProgressOnReady records the request so onCreateOptionsMenu can
   * start the animation later.
   */
  private void showRefreshAnimation() {
    boolean actionNotReady;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      actionNotReady = false;
    } else {
      actionNotReady = true;
    }
    startProgressOnReady = actionNotReady;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) seekBar.setProgress(0);
    setTimeText("0:00");
  }

  private void hideRefreshAnimation() {
    if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
    startProgressOnReady = false;
  }

  /**
   * Acts only when the service plays this screen's list. It sets the title only if the title view
   * is not cached, shows the current position, and restarts the one-second poll. removeCallbacks
   * runs before postDelayed so repeated calls never queue more than one poller.
   */
  private void refreshPlaybackUi() {
    if ((audioService != null) && (isPlayingThisPlaylist())) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if ((audioService.isPlaying()) && (timeCurrentView != null)) {
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Puts the current list in the manager's shared playlist before starting the SAVE action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.action.SAVE", null, this, Radio136547_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136547_playlist.json");
    Radio136547_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (progressTicker != null) {
      progressTicker.start();
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio136547");
  }

  /**
   * The group id encodes the action and the item id the row position; onContextItemSelected
   * decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share, and each
   * appears only when its flag allows it; ringtone also needs a phone. Rows without an item get
   * the generic header and no info entry.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override // MivorioActivity
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio136547_activity_title);
  }

  @Override // MivorioActivity
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override // MivorioActivity
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override // MivorioActivity
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override // MivorioActivity
  protected boolean isDetailActivity() {
    return false;
  }

  @Override // MivorioActivity
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override // MivorioActivity
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the settings page opened by RequestWriteSettingsAndSetAs. With
   * the grant, the stored action moves on to the storage permission step; without it the pending
   * action is dropped. super still sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          RequestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play always sends the service this screen's list and its current
   * index. Previous and next go to the service only when it plays this list; otherwise they just
   * move this list's cursor and redraw the rows, and without a playlist they show an error toast.
   */
  @Override // View.OnClickListener
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        default:
          break;
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            // Without a playlist the play intent carries index 0.
            if (playlist != null) trackIndex = playlist.getCurrentIndex();
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            startService(serviceIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio136547");
          }
          break;
        case R.id.pause:
          if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          break;
        case R.id.stop:
          if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          break;
        case R.id.prev:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
          break;
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
        case R.id.indicator_shuffle:
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          break;
        case R.id.indicator_repeat:
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
          // counts as OFF.
          Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                  ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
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
      }
    }
  }

  /**
   * The item id is the row position set when the menu was built, and -1 passes to super. Group 6
   * stores the item and opens progress dialog 3, whose onPrepareDialog starts the lookup. Every
   * known group that falls through with break still returns true at the end, even when it did
   * nothing; unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId == 6) {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }

      switch (groupId) {
        default:
          return super.onContextItemSelected(item);
        case 1: // handle ringtone set
          // Settings permission first: with it, go straight to the storage step, otherwise start
          // at the settings step, which later continues to the storage step.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              RequestStorageAndSetAs(1, itemId);
            } else {
              RequestWriteSettingsAndSetAs(1, itemId);
            }
            return true;
          }
          break;
        case 2: // handle notification sound set
          if (notificationAllowed) {
            if (canWriteSettings()) {
              RequestStorageAndSetAs(2, itemId);
            } else {
              RequestWriteSettingsAndSetAs(2, itemId);
            }
            return true;
          }
          break;
        case 3: // handle alarm sound set
          if (alarmAllowed) {
            if (canWriteSettings()) {
              RequestStorageAndSetAs(3, itemId);
            } else {
              RequestWriteSettingsAndSetAs(3, itemId);
            }
            return true;
          }
          break;
        case 4: // handle share
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String shareText = BuildNowPlayingText(audioItem);
                // The text comes from listening_to, so this fallback to the app name applies only
                // when the formatted string is empty.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        // Downloads the track and plays it when done. The play intent carries the row index,
        // player type, playlist id, manager action prefix and, if present, the title, plus a
        // PendingIntent that loads this screen's playlist file.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
              // Each PendingIntent gets its own request code from IdGenerator, so the play and
              // load intents do not replace each other or earlier ones with equal intents.
              int requestCode = IdGenerator.next();
              Playlist localPlaylist = playlist;
              String str = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
              if (localPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", localPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio136547_PlaylistManager.getActionPrefix());
              if ((str != null) && (!str.isEmpty())) {
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", str);
              }

              Intent loadIntent = Radio136547_PlaylistManager.createLoadIntent(this, "Radio136547_playlist.json");
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              // Without a PendingIntent the download cannot start playback later, so it is
              // abandoned with an error toast.
              if (autoPlayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio136547");
              return true;
            }
          }
          break;
        // Queues a download without auto-play, directly when the cache service is bound or else
        // through a DOWNLOAD intent with AUTOPLAY false.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri);
                return true;
              }
              Intent cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
              startService(cacheIntent);
              return true;
            }
          }
          break;
        // Cancelling needs the bound cache service; without it the action falls through and
        // nothing happens.
        case 13:
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          break;
        // Both groups start playback of the row.
        case 14:
        case 15:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio136547");
          return true;
        // Pause and stop apply only when the row is the current track of the list the service is
        // playing.
        case 16:
          if ((audioService != null) && (playlist != null)
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        case 17:
          if ((audioService != null) && (playlist != null)
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        // Resets the saved progress of the row to 0; if it is the playing track, the player is
        // reset too. The rows are redrawn only when something was changed.
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean handled = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayer();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              handled = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Deletes the cached file, directly through the bound service or else with a DELETE intent
        // to AudioCacheService.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
                return true;
              }
              Intent serviceIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
              return true;
            }
          }
          break;
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Order matters here: controls and views are set up first, then saved state is restored, then
   * the launch extras are read, and only then is the playlist built or requested, because
   * refreshList needs the views and the auto-play fields.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio136547_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // The inflated view keeps the id from its layout instead of taking one
      // from the stub.
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) {
      stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (stopButton != null) stopButton.setOnClickListener(this);

    // recyclerView must exist before the static branch below calls refreshList.
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppNameResolver.resolveId(this);
    }

    // Becomes true when restoring an open info dialog or a pending lookup; it then forces the
    // playlist load below to accept no cached age.
    boolean autoPlay = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      autoPlay = showingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = ((AudioItem) bundle.getSerializable("GettingTrackInfo"));
      if (pendingItem != null) {
        autoPlay = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so a recreated screen does not auto-play
    // again.
    if (intent != null && bundle == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is already loading or expanding, its broadcast will deliver the list, so
    // nothing is requested here. Otherwise an expandable list is loaded from JSON with a maximum
    // age of 0 when restoring info and one day (86400000 ms) otherwise, and a plain list is built
    // from resources and shown at once.
    if (!Radio136547_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio136547_track_types, R.array.Radio136547_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        if ((showingTrackInfo) || (autoPlay))
          loadPlaylist(0L);
        else {
          loadPlaylist(86400000L);
        }
      } else {
        // Create static playlist
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio136547/radio_playlist_163255_130378_136547";
        pb = pb.fromResources(this, R.array.Radio136547_track_files, R.array.Radio136547_track_titles, R.array.Radio136547_track_descriptions, R.array.Radio136547_track_types);
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = this.getClass().getName();
        playlist = pb.build();
        refreshList();
      }
    } else {
      // After recreation the saved flags are kept; on a fresh start they are computed again.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio136547_track_types, R.array.Radio136547_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio136547_PlaylistManager.isExpanding(this)) {
        showRefreshAnimation();
      }
    }

    setVolumeControlStream(3);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      defaultRotation = display.getRotation();
    }

    // -1 takes the toolbar theme colour until onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is the info dialog and dialog 3 the progress dialog of a running lookup; cancelling
   * dialog 3 cancels the lookup and drops the pending item.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      default:
        return super.onCreateDialog(id);
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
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
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              Radio136547.this.removeDialog(3);
            }
          }
        });
        return progress;
    }
  }

  /**
   * Share is pinned as an action; the refresh item is kept only when needRefresh holds, and a
   * refresh that started before the menu existed begins animating here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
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

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        showRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override // MivorioActivity
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup and drops the service reference; the callbacks hold the activity weakly, so
   * late results find nothing to update.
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
   * The share text uses the service's now-playing text whenever the service has a track, plus the
   * uri of a shareable current item; otherwise it uses this list's current item, and as a last
   * resort the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Playlist.ShuffleMode mode;
    switch (item.getItemId()) {
      default:
        handled = false;
        break;
      case R.id.share:
        String nowPlaying = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && (item2.isShareable())) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + item2.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlaying = BuildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(shareIntent);
        break;
      // Saving the list position first lets refreshList scroll back to it once the expanded list
      // arrives.
      case R.id.refresh:
        savePlaylistState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio136547");
        Analytics.trackEvent("Radio", "Refresh", null);
        break;
      // Scrolls only when the service plays this list and has a track.
      case R.id.goto_current_track:
        if (isPlayingThisPlaylist() && audioService.hasTrack()) {
          layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
        } else {
          Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
          toast.show();
        }
        break;
      // These set handled to false, so the item is also passed to super.
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
    }

    if (handled) return true;
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  /**
   * Saves the list position and player state whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * For dialog 2 it shows the fields gathered by the last lookup. For dialog 3 it starts the
   * lookup for pendingItem: a live stream uses StreamInfoTask unless it is the remembered failed
   * stream, an asset uses AssetInfoTask on a file descriptor from the assets, and anything else
   * uses RemoteInfoTask on the uri.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, SHOUTcast, description) shows its heading, divider and
    // text only when its string is non-empty.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = trackInfoTitle;
          if ((title != null) && (title.length() > 0)) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (header != null) header.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) header.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (header != null) header.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) header.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (header != null) header.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) header.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (header != null) header.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) header.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (header != null) header.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text; otherwise
            // the saved offset would be clipped to the old height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Returning here skips nothing needed, since description is the last section.
            return;
          }
        } else {
          if (header != null) header.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            StreamInfoCallback callback2 = new StreamInfoCallback(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(callback2);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          // A stream that failed last time goes straight to the info dialog with no stream data.
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback callback = new TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String fullPath = item.uri;
            // The asset path is prefixed with the playlist folder when one is set; folder "radio"
            // and uri "a.mp3" open "radio/a.mp3".
            String rootFolder = (playlist != null) ? playlist.folder : null;
            if ((rootFolder != null) && (!"".equals(rootFolder))) {
              fullPath = rootFolder + "/" + fullPath;
            }
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new IoErrorCallback(this, item));
            }
          }
          return;
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, the progress dialog is closed through NullItemCallback.
      if (handler != null) {
        handler.post(new NullItemCallback(this));
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 when the first permission is
   * granted; a denial does nothing. The pending fields are cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsRingtone(pendingTrackIndex, 1);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsRingtone(pendingTrackIndex, 4);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsRingtone(pendingTrackIndex, 2);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists it checks what the manager last did: an expanded list is expanded again,
   * a saved one is loaded with a one-day age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio136547_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The info dialog's scroll offset is read from the live view here, so the value saved is where
   * the user left it.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putSerializable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the service with a START intent unless a bind is active or requested, registers the
   * three receivers once each, and brings the controls up to date.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // if we are not already connected (or connecting) to a service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, 1);
    }

    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding. It then cancels
   * the cache sync, unbinds, unregisters the receivers, drops cached views and stops the poll, the
   * blink and the refresh animation.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((playlistExpandable) && (!Radio136547_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressRunnable);
    }
    stopBlinking();
    hideRefreshAnimation();
  }

  /**
   * -1 means no background colour; the text colour is passed on as given, and applyToolbarColor
   * treats -1 as use the theme.
   */
  @Override // MivorioActivity
  protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColor(primaryTextColor);
  }

  @Override // MivorioActivity
  protected void onUserLeaveHint() {
  }

  @Override // MivorioActivity
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results. A loaded or expanded list replaces this screen's list
   * with repeat OFF and the current shuffle mode, is synced into the service, shown and, if
   * loaded, saved again. A missing file starts an expansion, and only expansion errors stop the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is replaced, because it compares the service's list with the old
        // one.
        boolean updateService = (audioService != null)
                && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement so the old list's shuffle mode carries over.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio136547_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingThisPlaylist())
                  && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = (audioService != null)
                && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio136547_PlaylistManager.getSharedPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAnimation();
      } else if (!"com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev130378.app163255.Radio136547.PlaylistManager.broadcast.ERROR".equals(action)) {
        String s1 = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
        if (s1 != null) {
          // valueOf throws IllegalArgumentException for a status name it does not know.
          PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
          switch (playliststatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this screen's list. State changes update the
   * buttons, title, time and blinking, then redraw the rows; position updates set the seek bar and
   * time; text updates set the title; errors show the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
        switch (state) {
          // A new track is starting: show its text, switch to Pause, stop blinking and reset the
          // time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared unless it already shows no_track.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
        int position;
        if (seekBar != null) {
          position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; after a stop, any other text is blanked unless the title
        // already shows no_track.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      } else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
        if (errorText != null) setTrackTitle(errorText);
      }
    }
  }

  /**
   * Reconciles the cache service's records with the files on disk and with playback, in the
   * background. With the service bound it also re-queues queued downloads, marks leftover playing
   * or streaming rows as stopped, and tags the current row with its live state. The result says
   * whether anything changed, so the rows are redrawn only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio136547 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheChanged = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // When isWifi returns false, every downloaded record is treated as having no file.
        boolean storageReady = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // The loop also checks isCancelled, so onStop's cancel ends a long pass early.
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean itemCurrent = item.matches(currentItem);
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              // A record flagged downloaded without its file loses the flag; one in state
              // DOWNLOADED without the flag either gains it when the file exists or falls back to
              // NONE.
              if (cacheItem.downloaded) {
                if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(url, false);
                  cacheChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                cacheChanged = true;
              }

              CacheItem.CacheState cacheStatus = cacheItem.state;
              // Queued items are queued again only when downloads are allowed and the item is a
              // downloadable non-stream.
              if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                }
              } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                      && (!isPlayingThis || !itemCurrent)) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                cacheChanged = true;
              }
            }

            // The current row of the playing list gets STREAMING, PLAYING or PAUSED from the
            // service state.
            if (isPlayingThis && itemCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                cacheChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                cacheChanged = true;
              }
            }
          }
        } else {
          // Without the service only the downloaded records are reconciled; rows that need no
          // change are skipped with continue.
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.downloaded) {
                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              cacheChanged = true;
            }
          }
        }
      }

      return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only when the pass changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean) result;
      if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
