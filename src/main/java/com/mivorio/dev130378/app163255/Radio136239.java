/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for playback, with a
 * playlist manager service loading, saving and expanding the list and an AudioCacheService
 * handling downloads. onCreate either builds the playlist straight from resource arrays or asks
 * the manager to load it; the manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into the `playlist` field, hands to the service and shows through the adapter. onStart
 * binds the player service and registers the receivers, and onStop undoes both and saves an
 * expandable playlist. Play, pause, time and title views follow service broadcasts and a
 * self-reposting one-second updater. Context-menu group ids pick the action, such as setting a
 * sound (through storage and write-settings permission prompts), sharing, downloading or
 * controlling playback. The track-info dialog fetches its data asynchronously and survives
 * recreation through the saved instance state.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so the adapter calls back into onTrackClick and onCreateTrackContextMenu
 * with a track index.
 */
public class Radio136239 extends MivorioActivity
                            implements View.OnClickListener,
                              PlaylistAdapter.OnTrackClickListener,
                              PlaylistAdapter.OnTrackContextMenuListener {
  
  private static boolean enabled = true;
  
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is its only
   * caller here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Ids for the managed dialogs. onCreateDialog builds them, onPrepareDialog fills them on each
   * showDialog, and any other id falls through to the superclass.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCHING_STREAM_INFO = 3;
  
  /**
   * -1 means not yet resolved. onCreate resolves it once, and the share paths pass it to
   * AppNameResolver.getAppName for their fallback "listening to" text.
   */
  int appNameId = -1;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  private Playlist playlist;
  
  private TrackInfoTask pendingTask;
  
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
   * saved as "StatusText" and compared with the no_track string to decide whether a stop should
   * blank the title.
   */
  private String statusText;
  
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Together with pendingTrackIndex, carries a sound request (1, 2 or 3, the REQUEST_CODE_*
   * values) across the storage permission prompt and the system write-settings screen. -1 in
   * either field means nothing is pending, and onActivityResult resumes only when both are set.
   */
  private int pendingRequestType = -1;  // same mapping as RingtoneType
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private SeekBar seekBar;
  /**
   * One Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the shown
   * text instead of queueing several toasts.
   */
  private Toast toast = null;
  /**
   * applyToolbarColor keeps both values up to date. toolbarThemeColor is the tint for the play,
   * pause and stop icons and the title and time texts, and toolbarTextColor holds the accent
   * derived from it.
   */
  private int toolbarThemeColor = -536870913;
  private int toolbarTextColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound is set when the player connection is established. serviceBinding is set before
   * bindService is called, so onStart does not bind a second time while a connection is still
   * pending; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean serviceBinding = false;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Feature switches read both when the context menu is built and when one of its items is chosen,
   * so an entry is neither offered nor acted on while its flag is off.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
    /**
     * Blink phase for the elapsed-time view. The blinker flips it on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so background fetch callbacks post their
     * dialog and view work through it onto the UI thread.
     */
    private final Handler handler = new Handler();
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated each time onCreateDialog builds the track-info dialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The running track-info fetch (stream, asset or remote). Cancelling the progress dialog or
   * destroying the activity cancels it.
   */
  TrackInfoTask2 infoTask;

  /**
   * The last live-stream URI whose info fetch came back empty. Later requests for that same URI
   * skip the network and show the empty result at once; only one URI is remembered. It is saved as
   * "LastBad7Html" and marked volatile because a fetch callback writes it.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list needs expanding by the playlist manager. It decides the load
   * path in onCreate, the reload in onRestart and the save in onStop, and it survives recreation
   * through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Set when the framework asks for a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * When set, whichever of the service connection or setupAdapter first runs with both a playlist
   * and a service starts track 0 and clears the flag. onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Contents of the track-info dialog. They are kept in fields and saved in the instance state, so
   * a recreated activity can redraw the dialog without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Null until onCreateOptionsMenu keeps the refresh item. While it is null, startRefreshProgress
   * only records startProgressWhenReady, and the menu creation starts the progress later.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu. It is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be shown. onPrepareDialog fills the view only when it
   * is set, and the OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched. It is serialized as "GettingTrackInfo", so when the
   * framework restores the progress dialog after recreation, onPrepareDialog finds the item again
   * and restarts the fetch.
   */
  AudioItem pendingItem;

  /**
   * Display rotation read once in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. -1
   * means none, and it is reset to -1 once it has been handled.
   */
  private int autoPlayTrackIndex = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is unwrapped through ServiceBinder.serviceRef. The result can be null, which
      // the checks below allow for.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Updates title, time and buttons at once instead of waiting for the next service broadcast.
      refreshPlaybackUi();
      // If the service is already paused on this playlist, the elapsed time starts blinking the
      // way a Paused broadcast would make it.
      if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // Three cases. If the service holds the same list, the activity adopts the service's object,
      // so both share one current index and state. If the service holds nothing or an empty list,
      // it receives this activity's list. If it holds a different non-empty list, that list is
      // left alone and keeps playing.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // playerType is set to 3 everywhere this activity hands the service a playlist or a
            // play request.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // The launch-time track plays only when the service is stopped, or paused on another
        // playlist, so an ongoing session is not interrupted. The index is consumed either way,
        // and the early return also drops autoPlayPending.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped()
              || (audioService.isPaused() && !isPlayingCurrent())) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
  
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The cache service selects "audio_cache.dat" first and then merges "Radio136239_cache.dat",
      // in that order.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio136239_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // Losing the cache service also drops pendingTask.
      pendingTask = null;
    }
  };

  // Toggles the visibility of the elapsed time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        // Shows the view when the flag is set and hides it otherwise, then flips the flag, so the
        // view alternates on each tick. stopTimeBlink makes it visible again.
        if (titleBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Reads the service position each run and reposts itself after 1000 ms only while the service
   * reports playing, so the chain ends by itself on pause or stop. A position of -1 means unknown
   * and is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int playerPosition = audioService.getPosition();
          if (playerPosition != -1) {
            seekBar.setProgress(playerPosition);
            setTimeText(TimeFormatter.format(playerPosition));
          } else {
            seekBar.setProgress(playerPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          // Without a seek bar, only the time text is updated, and the runnable reposts through
          // the time view instead.
          final int playerPosition = audioService.getPosition();
          if (playerPosition != -1) {
            setTimeText(TimeFormatter.format(playerPosition));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share line from whichever of album, artist and year are non-empty, appends the URI
   * for shareable items, and falls back to the bare URI when there is no title. Example: title
   * "Morning", empty album, artist "Jay", year "1999" gives "Morning (Jay, 1999)"; if the item is
   * shareable with URI "u", the result is "Morning (Jay, 1999) u". The result always goes through
   * the listening_to string, even when the track part stays empty.
   */
  private String describeTrack(AudioItem audioItem) {
    String trackInfo = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      final String album = audioItem.album;
      final String artist = audioItem.artist;
      final String year = audioItem.year;

      final boolean hasAlbum = (album != null && album.length() > 0);
      final boolean hasArtist = (artist != null && artist.length() > 0);
      final boolean hasYear = (year != null && year.length() > 0);
      trackInfo = audioItem.title;
      // Album comes first, then artist, then year, each separated by ", "; parentheses are added
      // only when at least one of them is present.
      if (hasAlbum || hasArtist || hasYear) {
        trackInfo += " (";
        if (hasAlbum) {
          trackInfo += album;
          if (hasArtist) {
            trackInfo += ", " + artist;
          }
          if (hasYear) {
            trackInfo += ", " + year;
          }
        } else if (hasArtist) {
          trackInfo += artist;
          if (hasYear) {
            trackInfo += ", " + year;
          }
        } else if (hasYear) {
          trackInfo += year;
        }
        trackInfo += ")";
      }
      if (audioItem.isShareable()) {
        if (trackInfo.length() > 0) {
          trackInfo += " ";
        }
        trackInfo += audioItem.uri;
      }
    } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
      trackInfo = audioItem.uri;
    }
    final String nowPlayingText = getString(R.string.listening_to, trackInfo);
    return nowPlayingText;
  }

  /**
   * These codes serve as the permission request codes, as the values kept in pendingRequestType,
   * and as context-menu groups 1 to 3. They map to sound type bits 0x01, 0x02 and 0x04.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;

  /**
   * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
   * when Android suggests one) or, when the permission is already held, calls setAsSound right
   * away and clears the pending state. The request code sent to Android is the request type, so
   * onRequestPermissionsResult can map the answer back to the sound type.
   */
  private void saveWithPermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {  // User confirmed risky action
                // pendingRequestType still holds the requestType stored just above, unless a later
                // request replaced it before the user answered.
                ActivityCompat.requestPermissions(Radio136239.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              }
              // The negative button shares this listener, so every non-positive answer clears the
              // pending request.
              default: { // Confirm dialog cancelled or failed.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // Show no explanation.
        // request the permission.  The result will be received in onRequestPermissionResult();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // Example: request type 2 becomes setAsSound(trackIndex, 0x02), a notification sound. An
      // unknown type does nothing but still clears the pending fields.
      switch(requestType) {
        case REQUEST_CODE_RINGTONE:
          setAsSound(trackIndex, 0x01);
          break;
        case REQUEST_CODE_NOTIFICATION_SOUND:
          setAsSound(trackIndex, 0x02);
          break;
        case REQUEST_CODE_ALARM_SOUND:
          setAsSound(trackIndex, 0x04);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
   * maximum age in milliseconds (86400000, one day, on a normal start). The answer arrives later
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.action.LOAD", null, this, Radio136239_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136239_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the fetch state and then does all dialog work in a runnable posted to the main-thread
   * handler, so the fetch callback may call it from any thread.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo fetchResult) {
    this.infoTask = null;
    this.pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_FETCHING_STREAM_INFO);
          fillTrackInfo(audioItem, fetchResult);
          trackInfoScrollY = 0;
          Radio136239.this.showingTrackInfo = true;
          Radio136239.this.showDialog(DIALOG_TRACK_INFO);
          // For an empty stream result the callback has already stored this URI in lastBadHtml, so
          // isNewHtml is false here and the event is labelled as invalid.
          Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * StreamInfo.empty() is compared by identity, as a sentinel meaning no data. Artist, album and
   * year are always cleared here, so those sections stay hidden in the info dialog.
   */
  private void fillTrackInfo(AudioItem audioItem, StreamInfo fetchResult) {
    String listenerInfo;
    if (fetchResult != null && fetchResult != StreamInfo.empty()) {
      final String nl = System.getProperty("line.separator");
      // With a song title from the stream, the dialog title is the item title, two line breaks,
      // then the song title; otherwise it is the item title alone.
      trackInfoTitle = fetchResult.getSongTitle().length() > 0
              ? audioItem.title + nl + nl + fetchResult.getSongTitle()
              : audioItem.title;
      // Online or offline status, then current and unique listeners, peak, maximum and bitrate,
      // one per line.
      listenerInfo = getString(fetchResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + nl + getString(R.string.metadata_current_listeners, fetchResult.currentListeners, fetchResult.uniqueListeners)
        + nl + getString(R.string.metadata_peak_listeners, fetchResult.peakListeners)
        + nl + getString(R.string.metadata_max_listeners, fetchResult.maxListeners)
        + nl + getString(R.string.metadata_bitrate, fetchResult.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      listenerInfo = "";
    }
    trackInfoShoutcast = listenerInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Both buttons share one click listener, which has to switch on `which`. Back or an outside
   * touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  /**
   * The argument means "is playing", and it is forced to false unless this activity's list is the
   * service's. While playing, only pause is visible; otherwise only play is. The buttons are
   * looked up lazily because onStop and inflation timing can leave the fields unset.
   */
  private void updatePlayPauseButtons(boolean visible) {
    visible = visible && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Needs a connected cache service and a non-empty path. The path is mapped through getCachedPath
   * and then checked on the file system. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
  }
  
  /**
   * True for any non-null URI other than the one remembered in lastBadHtml.
   */
  private boolean isNewHtml(String uri) {
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Kept apart from request codes 1 to 3 so onActivityResult can recognise the return from the
   * write-settings screen.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Records the request, asks for confirmation, and on OK opens the system screen for modifying
   * system settings. The return lands in onActivityResult, which checks canWriteSettings again and
   * resumes through saveWithPermission, where the storage permission is handled next.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {  // User confirmed risky action
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The settings screen opens for the package named in this URI, so canWrite only
            // changes for this app if the name is its own package.
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          }
          default: { // Confirm dialog cancelled or failed.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Both callers have already set the playlist field to newPlaylist before calling, so this
        // compares the service's list with the new one. A different list altogether returns
        // without handing anything over. For the same list in a new form, the service's current
        // track is carried over: its index is used when it still points at the playing item;
        // otherwise the item is looked up by identity and then by URI. Example: the service is at
        // index 4 playing X, and the new list has X at index 2; getItem(4) is not X, so indexOf
        // gives 2.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so row indicators match. When the
        // service has no playlist, the list is simply handed over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * -1 means resolve the text color from the theme's toolbar_theme attribute. When the theme has
   * none, toolbarThemeColor keeps its previous value. toolbarTextColor becomes the theme's accent
   * color computed from that value. Only toolbarThemeColor tints the views below.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      // Resolve the toolbar theme
      int defaultResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      
      // See if the toolbar theme has a default color set. If so, use it.
      if (defaultResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, defaultResId));
        toolbarThemeColor = color;
      }
    } else {
      toolbarThemeColor = color;
    }
    toolbarTextColor = toolbarThemeColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), toolbarThemeColor);
    }

    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarThemeColor);
    }
    final TextView current = (TextView)findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(toolbarThemeColor);
    }

    button = (ImageView)findViewById(R.id.stop);
    if (button != null) {
      button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Each precondition failure shows its own toast: external storage must be mounted, a playlist
   * present, the index valid and the item not a live stream. Otherwise SetRingtoneService receives
   * the item, the playlist folder and the type bit (0x01 ringtone, 0x02 notification, 0x04 alarm)
   * and does the work in the background.
   */
  private void setAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            // Only a ringtone (0x01) needs a telephony radio; notification and alarm sounds are
            // set either way.
            if (!hasPhoneService() && type == 0x01) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the time view lazily and keeps it.
   */
  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * Sets the index on the activity's list, takes the item from the adapter, gives the list to the
   * service and sends a play intent with the index through startService, so playback is not tied
   * to the binding. If the service is not bound yet, the same intent is used to bind, and the
   * connection refreshes the UI. Requires recyclerView to be set and does nothing when the adapter
   * has no item or no service is connected.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi, which sets the title only while
      // this field is null, show the new now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state still carries the
   * text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Any value other than 1, 2 or 4 throws IllegalArgumentException; callers pass only these three
   * bits.
   */
  private String soundTypeName(int type) {
    switch (type) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Returns "radio_event".
   */
  private static String eventName() {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Gives the manager an empty playlist shell (name, automatic source, current shuffle mode,
   * repeat off, class-name id) through the static setLoadedPlaylist, then sends an EXPAND request
   * with the four resource arrays and asks for the result to be saved. The refresh progress runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void loadPlaylistFromResources() {
    final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136239_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.name = "Radio136239/radio_playlist_163255_130378_136239";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The same id onCreate gives the playlist it builds straight from resources.
    expander.id = getClass().getName();

    Radio136239_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136239_track_files);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136239_track_titles);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136239_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136239_track_types);

    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136239_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    this.startRefreshProgress();
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps the playlist into the existing one, then
   * scrolls to the "listIndex" saved by savePlaybackState. Autoplay follows the service-connection
   * rule with one difference: a paused service is interrupted only when it holds another list.
   * Returns early when neither autoplay request is set.
   */
  private void setupAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio136239));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences is the activity's own preferences file, unlike getPrefs, whose named file any
    // component of the app can open.
    final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
        // Example: with autoPlayTrackIndex 3 and the service paused on this same list, nothing
        // plays and the index is still reset to -1.
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayPending) {
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Shuffle and repeat choices go into this shared file under "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Preference order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) and, when there is a
   * playlist, its player state and current index. commit writes synchronously, so the values are
   * on disk before onPause returns. Nothing is saved while layoutManager is null.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * The gate for nearly every UI update: true only when the service is connected and its playlist
   * is the same list as the activity's.
   */
  private boolean isPlayingCurrent() {
    return audioService != null && playlist != null 
             && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Leaves the time view visible, so a blink cannot stop in its hidden phase.
   */
  private void stopTimeBlink() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startTimeBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Finds the seek bar lazily, then zeroes it and the time text.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Before Android 6.0 the WRITE_SETTINGS permission needs no runtime grant, so it counts as
   * granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

    /**
     * When no TelephonyManager is available, the device is treated as having phone service.
     */
    private boolean hasPhoneService() {
      final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return true;
      }
      // A GSM, CDMA or SIP radio is available to make a call
      return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available, the action view is expanded at once. Otherwise the request is
     * stored and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = false;
      } else {
        startProgressWhenReady = true;
      }
    }

    /**
     * Also clears the stored request, so a later menu creation does not start the progress again.
     */
    private void stopRefreshProgress () {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
    }
  
  /**
   * Acts only when the service is playing this activity's list. The title is set only when no
   * title view is cached, which playTrack and onStop arrange. The position is shown at once, and
   * the one-second updater is restarted while playing.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrent()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Removing first keeps a single update chain; each extra chain would repost itself and
          // add more ticks per second.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
    
  /**
   * The playlist is handed over through the static setLoadedPlaylist before the SAVE intent is
   * sent, because the intent carries only the file name.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.action.SAVE", null, this, Radio136239_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136239_playlist.json");
    Radio136239_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Applies the mode to both the activity's and the service's playlist objects, which may be
   * different instances, then saves it as "PLAYLIST_MODE". A toast appears only when text is
   * given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist savedPlaylist = null;
    if (audioService != null) {
        savedPlaylist = audioService.getPlaylist();
    }
    if (savedPlaylist != null) {
      savedPlaylist.shuffleMode = shuffleMode;
    }
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The service and the activity's playlist both get the mode, and it is saved as "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    eventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio136239");
  }

  /**
   * The item id of every entry carries the track index, and the group id names the action that
   * onContextItemSelected dispatches on. The info entry (group 6) is added only when the item
   * exists; the ringtone entry also needs phone service.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio136239_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

    @Override
    protected boolean isDetailActivity() {
      return false;
    }

    @Override
    protected boolean isParentReachable() {
      // Delegates to the shared helper with the "material" key.
      return activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

  /**
   * Example: the user picks a notification sound for track 5 without write-settings access.
   * requestWriteSettingsPermission(2, 5) opens the settings screen. On return canWriteSettings is
   * true, so saveWithPermission(2, 5) runs and goes on to the storage permission and setAsSound(5,
   * 0x02). If access is still denied, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          saveWithPermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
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
     * Play, pause and stop go to the service as intents and need a connected service. Previous and
     * next go to the service only when it is playing this list; otherwise they move the playlist's
     * own index and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
      if (view == null) {
        return;
      }
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
          // Starts from the playlist's current index, or 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          
          eventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio136239");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); 
          this.startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
          this.startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); 
          this.startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); 
          this.startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        switch (repeatMode) {
          case OFF
            :  // current setting is "Don't Repeat" so set it to repeat current song
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK
            :  // current setting is "Repeat Current Song" so change it to repeat all songs
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS
            :  // current setting is "Repeat All Songs" so change it back to don't repeat
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default
            :
            break;
        }
      }
    }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index and the group id selects the action, as set in
    // onCreateTrackContextMenu and by the adapter's own menu. Groups 1 to 3 match the
    // REQUEST_CODE_* values.
    final int itemId = item.getItemId();
    // -1 marks an entry without a track, which belongs to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    // Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch from
    // pendingItem.
    if (groupId == 6) {
      if (this.playlist != null) {
        final AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(DIALOG_FETCHING_STREAM_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      // Write-settings access is secured first when missing; saveWithPermission then handles
      // storage access and finally sets the sound.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
          return true;
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
          return true;
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              String listeningTo = describeTrack(audioItem);
              // describeTrack always wraps its result in listening_to, so the app-name fallback
              // applies only when that formatted text is empty.
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
      // Download then play: builds a play intent for AudioService with the track index, player
      // type, playlist id, manager action prefix and title. It also embeds a pending intent for
      // reloading the saved playlist, and gives the resulting play pending intent to the cache
      // service to fire once the download finishes. Without a connected cache service the same
      // request goes out as a DOWNLOAD intent with AUTOPLAY set.
      case 11:
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            final int requestCode = IdGenerator.next();
            final Playlist currentPlaylist = this.playlist;
            final String title = audioItem.title;
            final Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio136239_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
            }
            final Intent loadIntent = Radio136239_PlaylistManager.createLoadIntent(this, "Radio136239_playlist.json");
            // Each PendingIntent gets its own request code from IdGenerator.next().
            // PendingIntent.getService treats intents that differ only in extras as the same one,
            // so a shared code would merge them.
            playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // A null pending intent ends in the error toast, and the item still counts as handled.
            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                final Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio136239");
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      // Queues the download without playback, directly through the connected cache service or
      // through a DOWNLOAD intent with AUTOPLAY false.
      case 12:
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri);
              return true;
            }
            final Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      // Cancelling needs the connected cache service; without it the case only breaks.
      case 13:
        if (this.playlist != null && audioCacheService != null) {
          final AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136239");
        return true;
      case 16:
        // Pause and stop apply only when the chosen row is the service's current track on this
        // same list.
        if (audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 18:
        // Resets the player when the row is the current one, and zeroes the cached progress for
        // the row's URI when a cache service is connected. The list is redrawn only when something
        // changed.
        if (audioService != null && this.playlist != null) {
          boolean removed = false;
          if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayer();
            if (audioCacheService != null) {
              audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            removed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            removed = true;
          }
          if (removed) {
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached file through the connected service, or through a DELETE intent when
      // none is connected.
      case 19:
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            final Intent deleteIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Groups 1 to 19 that break without acting still report the item as handled.
    return true;
  }

  /**
   * Order matters: the control stub is inflated before the buttons are looked up, and the recycler
   * and layout manager exist before any path here calls setupAdapter. The saved state is restored
   * before choosing how to load the playlist, because that choice depends on whether track info is
   * being restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio136239_activity_title);

    // Inflate the music controls layout.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
          musicControls.setLayoutResource(R.layout.radio_controls);
          // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
          // later finds the controls by R.id.music_controls.
          musicControls.setInflatedId(View.NO_ID);
          if (musicControls.inflate() == null) {
            // Failed to inflate
            musicControls.setVisibility(View.GONE);
          }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The size of the RecyclerView will not change as the content of the list changes
    recyclerView.setHasFixedSize(true);
  
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppNameResolver.resolveId(this);
    }
    
    boolean restoringTrackInfo;
    // restoringTrackInfo is true when the info dialog was showing or a fetch was under way; in
    // that case the playlist load below uses a maximum age of 0 instead of one day.
    if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
         if (pendingItem != null) {
           restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
           this.setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
         restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation does not play the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;
    // If the manager is not already busy, an expandable list is loaded from its saved JSON (with
    // the refresh action enabled), and any other list is built synchronously from the four
    // resource arrays and shown at once. If the manager is busy, its broadcast will deliver the
    // list; the flags are recomputed only on a fresh start, and the progress spinner is shown
    // while it expands.
    if (!Radio136239_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio136239_track_types, R.array.Radio136239_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a fresh launch passes 86400000 ms; a recreation with the info dialog open
        // passes 0.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio136239/radio_playlist_163255_130378_136239";
        Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Radio136239_track_files,
                R.array.Radio136239_track_titles,
                R.array.Radio136239_track_descriptions,
                R.array.Radio136239_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = this.getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio136239_track_types, R.array.Radio136239_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio136239_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Loads the ads.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current display rotation
    final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    
    // Applies the theme's toolbar color until onToolbarSwatchReady supplies real colors.
    applyToolbarColor(-1);
  }
  
  // Android dialog handler
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      final LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
        });
      dialog = builder.create();
      break;
    case DIALOG_FETCHING_STREAM_INFO:
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(this.getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_FETCHING_STREAM_INFO);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

    /**
     * The share item is either pinned to the action bar with its icon or removed. The refresh item
     * is kept only while needRefreshAction is set, and a progress request stored before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (this.shareMenuEnabled) {
          final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if (startProgressWhenReady) {
            startRefreshProgress();
          }
        } else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and drops the pending item and the service reference before the
   * activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        
        // Repeat items require a playlist, and without one they fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off
            :
              if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
              } else {
                handled = false;
              }
              break;
            case R.id.repeat_mode_single
            :
              if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              } else {
                handled = false;
              }
              break;
            case R.id.repeat_mode_all
            :
              if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              } else {
                handled = false;
              }
              break;
            case R.id.shuffle_mode_off
            :
              this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              // Shuffle items apply the mode but report unhandled, so the superclass's
              // onOptionsItemSelected also sees them.
              handled = false;
              break;
            case R.id.shuffle_mode_on
            :
              this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
              handled = false;
              break;
            case R.id.refresh
            :
              // Save current playback state
              savePlaybackState();
              // re-load the playlist
              loadPlaylistFromResources();
              
              eventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Refresh", "Radio136239");
              Analytics.trackEvent("Radio", "Refresh", null);
              break;
            case R.id.goto_current_track
            :
              if (isPlayingCurrent() && audioService.hasTrack()) {
                // Offset 0 puts the service's current row at the top of the list.
                layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
              } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              }
              break;
            case R.id.share
            :
              String listeningTo = "";
              // Share text comes from the service's now-playing text, with the no_track
              // placeholder not counted as a title, plus the URI of a shareable current item.
              // Without a track in the service it comes from the playlist's current item, and if
              // everything is empty it names the app.
              if (this.audioService != null && this.audioService.hasTrack()) {
                final String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  listeningTo = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                  if (listeningTo.length() > 0) {
                    listeningTo += " ";
                  }
                  listeningTo += audioItem.uri;
                }
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = describeTrack(playlist.getCurrentItem());
              }
              
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));
              }
              Intent intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
              startActivity(intent);
  
              break;  
            case R.id.stop
            :
              if (this.audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
                this.startService(stopIntent);
              }
              break;                      
            default
            :
              handled = false;
        }
        
        if (!handled) {
          if (super.onOptionsItemSelected(item)) {
            handled = true;
          }
        }
        
        return handled;
    }

  @Override
    protected void onPause() {
    super.onPause();

    // Saved on every pause, so the list position and player state survive even if the process is
    // killed later.
    savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * For track info, each section (artist, album, year, listener info, description) shows its
   * heading, divider and text only when its field is non-empty, and hides all three otherwise. For
   * the progress dialog, the fetch starts: stream info for live streams whose URI has not failed
   * before, otherwise file tags from an asset or a remote URI.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = null;
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String title = trackInfoTitle;
            // An empty or missing title shows the track_has_no_title text.
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // fillTrackInfo always clears artist, album and year, so these sections appear only
          // after a tag fetch that returned them.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          // Carries the listener summary from fillTrackInfo; the tag path sets it to empty, which
          // hides the section.
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posted, so the scroll happens after the new text has been laid out; an
                  // immediate scrollTo would be limited by the old content height.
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
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_FETCHING_STREAM_INFO:
        final AudioItem audioItem = this.pendingItem;
        if (audioItem != null) {
          final String uri = audioItem.uri;
          if (audioItem.type.isLiveStream()) {
            if (this.isNewHtml(uri)) {
              pendingItem = audioItem;
              final StreamInfoTask fetcher = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                @Override
                public void onStreamInfo(StreamInfo fetchResult) {
                  // A null or empty-sentinel result stores the URI, so the next request for the
                  // same stream skips the fetch, and the dialog shows the title and description
                  // only.
                  if (fetchResult == null || fetchResult == StreamInfo.empty()) {
                    lastBadHtml = audioItem.uri;
                  }
                  showTrackInfo(audioItem, fetchResult);
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                }
              });
              infoTask = fetcher;
              fetcher.execute(new String[]{uri});
            } else {
              // A URI that failed before goes straight to the empty sentinel without touching the
              // network.
              showTrackInfo(audioItem, StreamInfo.empty());
            }
          } else {
            pendingItem = audioItem;
            final MetadataListener listener = new MetadataListener() {
              @Override
              public void onMetadata(final TrackMetadata fetchResult) {
                // The file's tags fill artist, album and year; tags that could not be read leave
                // them blank.
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_FETCHING_STREAM_INFO);
                      trackInfoTitle = audioItem.title;
                      trackInfoShoutcast = "";
                      // A null result leaves artist, album and year empty, which hides those
                      // sections.
                      trackInfoArtist = fetchResult != null ? fetchResult.artist : "";
                      trackInfoAlbum = fetchResult != null ? fetchResult.album : "";
                      trackInfoYear = fetchResult != null ? fetchResult.year : "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                  });
                }
              }
            };
            if (audioItem.isAsset()) {
              final AssetInfoTask assetTask = new AssetInfoTask(listener);
              infoTask = assetTask;
              try {
                String folder = this.playlist != null ? this.playlist.folder : null;
                // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String assetFile = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
              } catch (IOException ioe) {
                ioe.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_FETCHING_STREAM_INFO);
                      fillTrackInfo(audioItem, null);
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              final RemoteInfoTask itemTask = new RemoteInfoTask(listener);
              infoTask = itemTask;
              itemTask.execute(new String[]{uri});
            }
          }
        } else {
          // With no item to fetch, the progress dialog is removed on the main thread and the info
          // dialog is not shown.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_FETCHING_STREAM_INFO);
              }
            });
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }
  }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

  /**
   * The request code is the sound request type, so a grant maps straight to the matching type bit
   * for the pending track. A denial or an empty result array sets nothing, and the pending request
   * is cleared in every case, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case REQUEST_CODE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 0x01);
        }
        break;
      case REQUEST_CODE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 0x02);
        }
        break;
      case REQUEST_CODE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 0x04);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only for an expandable list, and based on the manager's saved status: EXPANDED re-runs the
   * expansion from resources, SAVED reloads the saved playlist with a one-day maximum age, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Radio136239_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        loadPlaylistFromResources();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
   * is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putSerializable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service with a START intent unless a bind is done or pending, then registers
   * the three receivers with LocalBroadcastManager, so only broadcasts from inside the app arrive.
   * The null checks stop a receiver from being registered twice, and onStop clears them so the
   * next start registers again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    this.playbackMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = this.new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    this.refreshPlaybackUi();
  }
    
  /**
   * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds, and unregisters the receivers. It then drops the
   * cached title view and seek bar, so the next start looks them up again, and stops the updater,
   * the blink and the refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (this.playlistExpandable && !Radio136239_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (serviceBound) {
      this.unbindService(playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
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

    this.trackTitleView = null;
    this.seekBar = null;
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    stopTimeBlink();
    stopRefreshProgress();
  }

  /**
   * A bar color of -1 leaves the control strip's background unchanged; a header color of -1 makes
   * applyToolbarColor fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int barColor, int headerColor) {
    if (barColor != -1) {
      toolbarColor = barColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(headerColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override  
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results. LOADED and EXPANDED both install the delivered list, reset
   * repeat to OFF, keep the shuffle mode, sync the service and refresh the adapter. NOT_LOADED
   * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, because afterwards it would compare against the
        // new list. A service with no playlist counts as the same; an unbound service counts as
        // not the same.
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement, so the shuffle mode comes from the previous list (or the
        // service or SEQUENTIAL) and carries over.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist loadedPlaylist = Radio136239_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          // Only a loaded list is saved again here; the expand request already asked the manager
          // to save.
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        loadPlaylistFromResources();
        return;
      }
      if ("com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist loadedPlaylist = Radio136239_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev130378.app163255.Radio136239.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING
              :
            case ERROR_LOADING
              :
              break;
            case ERROR_EXPANDING
              :
              Radio136239.this.stopRefreshProgress();
              return;
            default
              :
              return;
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
   * Ignores every broadcast unless the service is playing this activity's list. The STATE extra
   * must name an AudioService.PlaybackState constant, since valueOf throws otherwise.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }
      if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing
            :
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already counts as playing for the buttons and resets the time to 0:00.
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped
            :
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is blanked on stop unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing
            :
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused
            :
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default
            :
            break;
        }
        // Every state change redraws the list, so row indicators follow the service.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position arrives as SEEK_POSITION, with 0 when the extra is missing.
          final int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          final int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String messageText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
        if (messageText == null || messageText.length() == 0) {
          messageText = getString(R.string.no_track);
        } else {
          // Example: new text "Song A" arrives while the service is stopped and the title shows
          // "Song B", so the title is blanked instead. Empty text always shows no_track.
          if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            messageText = "";
          }
        }
        setTrackTitle(messageText);
      } else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
        String messageText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the main thread. It reports whether any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled. The `activity` field must
     * be set before execute, because both methods use it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

      Radio136239 activity;

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if (!this.isCancelled()) {
          if (result && activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }

      @Override
      protected Boolean doInBackground(Object... objects) {
        boolean updateNeeded = false;
        boolean isCurrent = false;
        if (activity.playlist == null || activity.audioCacheService == null) {
          // Nothing to reconcile yet.
        } else {
          // Off Wi-Fi every record marked downloaded is cleared. Example: downloaded is true but
          // the device is not on Wi-Fi, so setDownloaded(uri, false) runs and the rows redraw.
          final boolean downloadAllowed = NetworkState.isWifi();
          final boolean queueAllowed = NetworkState.isDownloadAllowed();
          if (activity.audioService != null) {
            isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // When this list is not the service's, the comparison item is AudioItem.empty(), so no
            // row counts as the current one.
            final AudioItem playingItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
            final int playlistSize = activity.playlist.size();
            // The loop checks isCancelled on each pass, so cancelling in onStop stops it between
            // items.
            for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem != null) {
                String uri = audioItem.uri;
                final boolean isCurrentItem = audioItem.matches(playingItem);
                if (activity.audioCacheService.isTracked(uri)) {
                  // getCacheItem is read only after isTracked confirms a record for the URI.
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                  if (cacheItem.downloaded) {
                    if (!downloadAllowed || !activity.isCachedFileExists(cacheItem.fileName)) {
                      activity.audioCacheService.setDownloaded(uri, false);
                      updateNeeded = true;
                    }
                  } else {
                    // see if the file still exists
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      if (downloadAllowed && activity.isCachedFileExists(cacheItem.fileName)) {
                        activity.audioCacheService.setDownloaded(uri, true);
                      } else {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                      }
                      updateNeeded = true;
                    }
                  }
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // Queued items are queued again when downloading is allowed. Rows marked PLAYING
                  // or STREAMING that are not the service's current item become STOPPED.
                  if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                      activity.audioCacheService.queueDownload(audioItem.uri);
                    }
                  } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updateNeeded = true;
                  }
                }
                if (isCurrent && isCurrentItem) {
                  final AudioCacheService audioCacheService = activity.audioCacheService;
                  // The current row's state follows the service: playing and streaming give
                  // STREAMING, playing from a file gives PLAYING, paused gives PAUSED, and
                  // anything else leaves the record unchanged.
                  final CacheItem.CacheState cacheState = (activity.audioService.isPlaying() ? (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) : (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null));
                  if (cacheState != null) {
                    audioCacheService.setStatus(uri, cacheState);
                    updateNeeded = true;
                  }
                }
              }
            }
          } else {
            // Without a service, only the downloaded flags are checked against the files; queued
            // and playback states are left untouched.
            final int playlistSize = activity.playlist.size();
            for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem != null) {
                String uri = audioItem.uri;
                if (activity.audioCacheService.isTracked(uri)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                  if (cacheItem.downloaded) {
                    if (!downloadAllowed || !activity.isCachedFileExists(cacheItem.fileName)) {
                      activity.audioCacheService.setDownloaded(uri, false);
                      updateNeeded = true;
                    }
                  } else {
                    // see if the file still exists
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      if (downloadAllowed && activity.isCachedFileExists(cacheItem.fileName)) {
                        activity.audioCacheService.setDownloaded(uri, true);
                      } else {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                      }
                      updateNeeded = true;
                    }
                  }
                }
              }
            }
          }
        }
        return new Boolean(updateNeeded);
      }
    }
}
