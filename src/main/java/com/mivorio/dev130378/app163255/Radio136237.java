/*
 * Drives a radio station list screen. It shows the tracks of a Playlist in a RecyclerView, sends
 * play, pause, stop, previous and next requests to a bound AudioService through intents, and
 * reflects the service's state back through local broadcasts. The playlist either comes straight
 * from resource arrays or, when it is expandable, arrives asynchronously from
 * Radio136237_PlaylistManager as a LOADED or EXPANDED broadcast, after which it is reconciled with
 * whatever the service already holds. Most methods share the `playlist` and `audioService` fields,
 * and isPlayingPlaylist decides whether service events concern this screen. onStart binds and
 * registers receivers and onStop undoes it, while two managed dialogs (id 3 progress, id 2
 * details) present track information.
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
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, which is why updateAdapter passes `this` three times when it
 * builds the adapter.
 */
public class Radio136237
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  private static boolean enabledByDefault = true;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable asks it
   * whether the "material" parent is reachable.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Background colour from the toolbar swatch, painted onto the controls bar in
   * onToolbarSwatchReady.
   */
  private int swatchColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the instance state and compared with the no_track string by the broadcast receiver.
   */
  private String statusText;
  /**
   * Filled in onServiceConnected from the binder's reference and cleared in onDestroy; it stays
   * null until the first bind completes, so every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheConnected;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so a background sync cannot outlive the visible screen.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the details dialog; read from the live ScrollView on save and re-applied by
   * a posted scrollTo when the dialog is prepared.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are the dialog's content, written either by fillTrackInfo or by the
   * metadata callback and persisted under matching "TrackInfo..." keys so a rotated dialog can be
   * rebuilt without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched; non-null means a lookup is in flight, and onCreate
   * treats a restored value as a reason to keep the track-info flow alive.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup started by onPrepareDialog(3); the progress dialog's cancel listener and
   * onDestroy cancel it with interruption.
   */
  TrackInfoTask2 trackInfoTask;
  /**
   * Volatile because it is read on the main thread while lookups run elsewhere; isNewTrackInfoHtml
   * skips the stream lookup for a URL equal to this value.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * Decided in onCreate by Playlist.isExpandable over the track type and file arrays; when true
   * the playlist goes through the manager service, is saved in onStop and reloaded or re-expanded
   * in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first of updateAdapter or onServiceConnected that has both a playlist and a
   * service starts track 0; onCreate clears it.
   */
  private boolean playFirstPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu entry, whose action view is expanded to show a spinner; null when the menu is
   * not yet built or the refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay it
   * through showRefreshing.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh entry; true only for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the details dialog (id 2) should be shown; its OK and cancel listeners clear it,
   * and onPrepareDialog fills content only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoTask trackInfoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means unresolved; onCreate resolves it once through AppNameResolver, and share texts use it
   * as the fallback name.
   */
  int appNameId = -1;
  /**
   * Pending request type (1 ringtone, 2 notification, 3 alarm) and row index, held while a
   * permission dialog or the system settings screen is open; -1 in either means nothing is
   * pending.
   */
  private int pendingRequestType = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Initial values until applyToolbarTheme replaces them with a theme or swatch colour.
   */
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * serviceBinding is set before each bindService call so onStart does not bind again while a
   * connection is pending; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * With these initial values onCreateTrackContextMenu adds the share entry but not the ringtone,
   * notification or alarm entries, and onContextItemSelected checks the same flags again before
   * acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on each blink tick; the next tick shows the time when true and hides it when false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posts run on the thread that built the activity; lookup
   * callbacks post through it before touching dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row to start on a fresh launch, read from the "AutoPlayTrack" extra; whichever of
   * onServiceConnected and updateAdapter first has both a playlist and a service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Reconciles the screen's playlist with the service on each (re)bind, then consumes any pending
   * auto-play request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder only carries a reference to the service object, which is cast here rather than
      // talked to through IPC.
      Radio136237.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio136237.this.serviceBound = true;
      // Runs before the playlist reconciliation below, so it reflects the service as it was at
      // bind time.
      Radio136237.this.refreshPlayerUi();
      // A service found paused on this playlist restarts the blinking time, since the blinker was
      // stopped in onStop.
      if ((Radio136237.this.audioService != null) && (Radio136237.this.isPlayingPlaylist()) && (Radio136237.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio136237.this.startTimeBlink();
      }
      if ((Radio136237.this.playlist != null) && (Radio136237.this.audioService != null))
      {
        Playlist servicePlaylist = Radio136237.this.audioService.getPlaylist();
        // A non-empty service playlist is adopted only if it is the same list; a different one is
        // left playing untouched. A null or empty one is replaced by this screen's list.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio136237.this.playlist.isSameAs(servicePlaylist))
          {
            // Sharing one object means index and state changes made by the service are visible
            // here without copying.
            Radio136237.this.playlist = servicePlaylist;
            // Marks the service with player type 3, the same value this class puts in every
            // PLAYER_TYPE extra, and turns off its auto-play.
            Radio136237.this.audioService.playerType = 3;
            Radio136237.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Radio136237.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Radio136237.this.audioService.setPlaylist(Radio136237.this.playlist);
          Radio136237.this.audioService.playerType = 3;
          Radio136237.this.audioService.setAutoPlay(false);
        }
        // Plays the requested row only if the service is stopped, or paused on another playlist; a
        // paused track of this playlist is not restarted. The request and playFirstPending are
        // cleared either way, so neither fires twice.
        if (Radio136237.this.autoPlayTrack >= 0)
        {
          if (Radio136237.this.audioService.isStopped()
              || (Radio136237.this.audioService.isPaused() && !Radio136237.this.isPlayingPlaylist()))
          {
            Radio136237.this.playTrack(Radio136237.this.autoPlayTrack);
          }
          Radio136237.this.autoPlayTrack = -1;
          Radio136237.this.playFirstPending = false;
          return;
        }
        if (Radio136237.this.playFirstPending)
        {
          Radio136237.this.playTrack(0);
          Radio136237.this.playFirstPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still points at the old object until onDestroy.
      Radio136237.this.serviceBound = false;
    }
  };
  /**
   * On connect, selects "audio_cache.dat" and then merges "Radio136237_cache.dat" into it; the
   * selection comes first so the merge has a target.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio136237.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio136237.this.cacheConnected = true;
      Radio136237.this.audioCacheService.selectFile("audio_cache.dat");
      Radio136237.this.audioCacheService.loadAndMerge("Radio136237_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio136237.this.cacheConnected = false;
      // Dropping the loader here ties its lifetime to the cache connection.
      Radio136237.this.trackInfoLoader = null;
    }
  };
  // Toggles the elapsed time on and off while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The time view is looked up lazily, so ticks before it exists do nothing.
      if (Radio136237.this.currentTimeView != null)
      {
        // INVISIBLE keeps the view's space, so the layout does not shift while the time blinks.
        Radio136237.this.currentTimeView.setVisibility(Radio136237.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Radio136237.this.blinkVisible = !Radio136237.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays, writing both the seek bar and the elapsed
   * time; it reposts itself only while isPlaying holds, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio136237.this.audioService != null)
      {
        if (Radio136237.this.seekBar != null)
        {
          int position = Radio136237.this.audioService.getPosition();
          // A position of -1 means the service has none; the bar is still set to -1 and the time
          // reads "0:00".
          if (position != -1)
          {
            Radio136237.this.seekBar.setProgress(position);
            Radio136237.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Radio136237.this.seekBar.setProgress(position);
            Radio136237.this.setCurrentTime("0:00");
          }
          if (Radio136237.this.audioService.isPlaying()) {
            // With a seek bar present the loop is driven from the bar's post queue; without one it
            // posts on the time view instead.
            Radio136237.this.seekBar.postDelayed(Radio136237.this.progressUpdater, 1000L);
          }
          return;
        }
        int position = Radio136237.this.audioService.getPosition();
        if (position != -1) {
          Radio136237.this.setCurrentTime(TimeFormatter.format(position));
        } else {
          Radio136237.this.setCurrentTime("0:00");
        }
        if (Radio136237.this.audioService.isPlaying()) {
          Radio136237.this.currentTimeView.postDelayed(Radio136237.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share line for one track, then wraps it in the listening_to string. With title
   * "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)", and a shareable
   * item gets a space and its uri appended. An untitled item falls back to its uri, and a null
   * item to "".
   */
  private String getTrackDescription(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parenthesised part is added only when at least one of artist, album or year is
        // non-empty, so a bare title gets no empty "()".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Remembers the request, then either acts at once (permission already granted) or asks for
   * storage permission, using the request type as the request code so onRequestPermissionsResult
   * can finish the job. Both paths clear the pending pair when they end.
   */
  private void checkStoragePermissionThenSet(int requestType, int index)
  {
    this.pendingRequestType = requestType;
    this.pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform says a rationale is due, the user sees it first and the request is made
      // only after OK; cancelling or a negative press abandons the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both buttons share this listener. Any value other than BUTTON_POSITIVE counts as a
            // refusal.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // Reads the field rather than the parameter, since the listener runs later; both
              // hold the same value unless another request started meanwhile.
              ActivityCompat.requestPermissions(Radio136237.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio136237.this.pendingRequestType);
              return;
            default:
              Radio136237.this.pendingRequestType = -1;
              Radio136237.this.pendingIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio136237.this.pendingRequestType = -1;
            Radio136237.this.pendingIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Maps request type to the value setAsSound and getSoundTypeName use: 1 to 1 (ringtone), 2 to
    // 2 (notification), 3 to 4 (alarm). Any other type does nothing but still clears the pending
    // pair.
    switch (requestType)
    {
    case 1:
      setAsSound(index, 1);
      break;
    case 2:
      setAsSound(index, 2);
      break;
    case 3:
      setAsSound(index, 4);
      break;
    default:
      break;
    }
    this.pendingRequestType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
   * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast handled by PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.action.LOAD", null, this, Radio136237_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136237_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from a stream-info callback, so all dialog work is posted to the handler. The progress
   * dialog (3) is removed before the details dialog (2) is shown, and the scroll offset is reset
   * so an earlier track's position does not carry over.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio136237.this.removeDialog(3);
          Radio136237.this.fillTrackInfo(item, streamInfo);
          Radio136237.this.trackInfoScrollY = 0;
          Radio136237.this.showingTrackInfo = true;
          Radio136237.this.showDialog(2);
          // The analytics label reflects whether the URL differed from the last recorded bad one.
          Analytics.trackEvent("Radio", "Show Track Info", Radio136237.this.isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Sets the mode on both the screen's playlist and the service's playlist (which may be the same
   * object), persists it by enum name under "PLAYLIST_MODE", and toasts only a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the value is on disk before the toast appears.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service gets the mode through its setter rather than
   * through its playlist, and the name is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Fills the details fields for a live stream. Artist, album and year are blanked so
   * onPrepareDialog hides those sections. StreamInfo.empty() is compared by identity, so only that
   * exact object counts as "no stream data".
   */
  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    String shoutcastText;
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With item title "Station" and song title "Tune" the dialog title is "Station", two line
      // separators, then "Tune"; an empty song title leaves just "Station".
      this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
      // Five lines joined by the platform separator: online or offline status, current and unique
      // listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one listener, so callers tell them apart by the `which` argument; dismissal
   * without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while the service plays this screen's playlist; otherwise play is
   * shown, even if the service is busy with another list.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean cachedFileExists(String key)
  {
    // False for a missing cache service or an empty key before the path is built, so the File is
    // only created for a real key.
    return (this.audioCacheService != null) && (key != null) && (key.length() > 0) && new File(this.audioCacheService.getCachedPath(key)).exists();
  }

  private boolean isNewTrackInfoHtml(String url)
  {
    // A null URL counts as not new.
    return (url != null) && (!url.equals(this.lastBadTrackInfoHtml));
  }

  /**
   * Stores the pending request, then offers the system write-settings screen with request code 50;
   * onActivityResult checks the permission again and continues to the storage step.
   */
  private void requestWriteSettingsPermission(int requestType, int index)
  {
    this.pendingRequestType = requestType;
    this.pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package: URI opens the settings page for the named package rather than the general
          // list.
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
          Radio136237.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio136237.this.pendingRequestType = -1;
          Radio136237.this.pendingIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio136237.this.pendingRequestType = -1;
        Radio136237.this.pendingIndex = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist; otherwise the new list ends up in the
    // service unless the service holds some other, unrelated playlist.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service still holds the screen's old playlist, the new list is handed over
        // without moving its current index.
        if (!servicePlaylist.matches(this.playlist))
        {
          // A service playlist that is neither the old one nor the same as the new one belongs to
          // another screen, so it is left alone.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is reused only if it still points at the track being played;
          // otherwise the new list is searched, first for the item, then by uri. If the service
          // plays item X at index 4 and X is at 4 in its list, the new list selects 4.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so rows render correctly before the service reports
        // again.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is created and reused, so rapid messages replace each other instead of queueing.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyToolbarTheme(int color)
  {
    // -1 asks for the toolbar theme's text colour; if the theme attribute is absent the previous
    // toolbarColor stays.
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
        this.toolbarColor = color;
      }
    }
    else
    {
      this.toolbarColor = color;
    }
    // The accent starts as the toolbar colour and is replaced by the theme's accent when the theme
    // exists; the icons and texts below use toolbarColor only.
    this.toolbarAccentColor = this.toolbarColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.toolbarColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps the icon's shape and replaces its colour with the toolbar colour.
      playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.toolbarColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.toolbarColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Validates in order (external storage mounted, playlist present, valid row, not a live stream,
   * telephony for ringtones) and stops at the first failure with a long toast. On success it hands
   * the item, the playlist folder and the sound type to SetRingtoneService.
   */
  private void setAsSound(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1 (ringtone) needs telephony; notification and alarm sounds go ahead on
          // devices without it.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Selects the row locally, then hands the playlist to the service and starts it with the play
   * action and the row index. Nothing is sent when the adapter has no item at that index or no
   * service is connected, though the local index has already moved.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes refreshPlayerUi, which sets the title only when this is
      // null, fetch the new now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // Flag 1 is BIND_AUTO_CREATE; with no connection yet, the UI refresh happens in
        // onServiceConnected instead.
        bindService(intent, this.audioServiceConnection, 1);
        return;
      }
      refreshPlayerUi();
    }
  }

  /**
   * The text is stored even when the view cannot be found, so a later save or lookup still sees
   * it.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private String getSoundTypeName(int ringtoneType)
  {
    int nameId;
    // Type 4 is the alarm; 1 and 2 map to ringtone and notification names. Any other value throws
    // IllegalArgumentException, so callers must pass the mapped values (1, 2, 4), not request
    // types such as 3.
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  private static String getEventName()
  {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from resources through the manager service. An empty playlist with this
   * screen's name, modes and id is registered as the manager's loaded playlist, then the EXPAND
   * request carries the four resource arrays and asks for a save afterwards. The spinner stays
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void refreshPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136237_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio136237/radio_playlist_163255_130378_136237";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio136237_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136237_track_files);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136237_track_titles);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136237_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136237_track_types);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136237_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshing();
  }

  /**
   * Creates the adapter on first use and later just swaps its playlist, then restores the scroll
   * position saved by savePlaybackState. Finally it runs the same pending auto-play logic as
   * onServiceConnected, which covers a service that bound before the playlist arrived.
   */
  private void updateAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio136237));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // "listIndex" lives in the activity's private preferences, separate from the shared audio
    // preferences that hold the modes.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Starts the requested row only when the service is stopped, or paused on another list, so
        // a paused track of this list is not restarted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.playFirstPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.playFirstPending = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // Shared across activities by this fixed file name, unlike getPreferences which is per
    // activity.
    return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // The local variable is null at this point, so the mode is taken from the screen's playlist,
    // then from the service, and SEQUENTIAL is the last resort.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // The first fully visible row, or 0 when none is fully visible, is what updateAdapter
      // scrolls back to.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            // Playback state is stored by enum name together with the current index, both only
            // when a playlist exists.
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist()
  {
    // The gate for most service interaction: true only when the service's playlist is the same
    // list as the screen's.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private void stopTimeBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      // Forces the time visible, since the blinker may have stopped while the view was hidden.
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23 the write-settings permission is granted at install time, so no check is made.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A device without a TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // getPhoneType is PHONE_TYPE_NONE on devices without a phone radio.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showRefreshing()
  {
    boolean pending;
    // If the menu is built, the spinner shows now; otherwise the request is remembered and
    // replayed from onCreateOptionsMenu.
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void hideRefreshing()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * Updates title, time and buttons only when the service plays this screen's playlist. The title
   * is set only if the title view is not cached yet; playTrack and onStop clear that cache to
   * force a reread.
   */
  private void refreshPlayerUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          // Removing before posting keeps a single one-second loop; without it each call would
          // start another chain of updates.
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    // The playlist is handed over through a static setter before the SAVE intent, since the intent
    // carries only the file name; PLAYLIST_SAVED is ignored by the receiver.
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.action.SAVE", null, this, Radio136237_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136237_playlist.json");
    Radio136237_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }

  private void startTimeBlink()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  @Override
  public final void onTrackClick(int index)
  {
    // Negative indices are ignored before any service call.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio136237");
  }

  /**
   * Adds entries whose item id is the row index and whose group id names the action: 6 details, 1
   * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same pair. A
   * null item gets a generic header and no details entry.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio136237_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code used by requestWriteSettingsPermission. The result code is ignored; the
    // permission is rechecked directly, since the settings screen returns no verdict.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Continues to the storage permission step only if both pending values survived; otherwise
        // there is nothing left to do.
        if ((this.pendingRequestType != -1) && (this.pendingIndex != -1)) {
          checkStoragePermissionThenSet(this.pendingRequestType, this.pendingIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the playlist to the service and plays its current index (0 without a playlist),
      // with player type 3.
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio136237");
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service plays this list, previous and next are sent to it; otherwise only the
        // local cursor moves and the list redraws so the highlight follows.
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two modes and toasts the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
        // starts as if OFF.
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default:
          return;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row index set in onCreateTrackContextMenu; -1 is passed to super.
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      // Group 6 (details) skips the action switch and shows progress dialog 3, whose preparation
      // starts the lookup for trackInfoItem.
      if (groupId != 6)
      {
        Intent intent = null;
        int handled = 0;
        // A "break menuGroups" leaves the outer switch and returns true without analytics; a plain
        // break inside the inner switch falls to the play analytics at its end.
        menuGroups:
        switch (groupId)
        {
        case 1:
          if (this.ringtoneAllowed)
          {
            // Settings writing is checked before storage, so the flow is: settings screen if
            // needed, then storage permission, then setAsSound.
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.notificationAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.alarmAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (this.shareAllowed)
          {
            // Share falls back to "listening to" plus the app name when the description is empty;
            // a missing track or playlist shows a toast and sends nothing.
            int messageId;
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                String description = getTrackDescription(track);
                String shareText = description.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId)) : description;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              messageId = R.string.error_no_playlist;
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default:
        {
          Intent cacheIntent;
          Intent actionIntent;
          switch (groupId)
          {
          // Group 11 downloads a track and plays it afterwards. It builds a play intent for this
          // row and list, wraps it in a PendingIntent, and gives it to the cache service directly
          // or through a DOWNLOAD intent with AUTOPLAY set. Live streams and non-downloadable
          // tracks are skipped.
          case 11:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
              {
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = track.title;
                Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                // The manager's action prefix and a PendingIntent that reloads the saved playlist
                // travel with the play intent.
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio136237_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                }
                Intent loadIntent = Radio136237_PlaylistManager.createLoadIntent(this, "Radio136237_playlist.json");
                // Both PendingIntents get fresh request codes from IdGenerator.next(). The
                // platform treats intents that differ only in their extras as one PendingIntent,
                // so a shared code could give a later download an earlier track's play intent.
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(track.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuGroups;
          // Group 12 queues a download without playing: directly when the cache service is bound,
          // otherwise through a DOWNLOAD intent with AUTOPLAY false.
          case 12:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.queueDownload(track.uri);
                  return true;
                }
                cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
              }
            }
            break menuGroups;
          // Group 13 cancels a download only through a bound cache service; without one nothing
          // happens and the item still counts as handled.
          case 13:
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                this.audioCacheService.cancelDownload(track.uri);
                return true;
              }
            }
            break menuGroups;
          case 14:
          // Groups 14 and 15 both play the row and then log the play event.
          case 15:
            playTrack(itemId);
            break;
          case 16:
            // Pause (16) and stop (17) act only on the service's current track of this playlist;
            // other rows are ignored.
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(actionIntent);
              return true;
            }
            break menuGroups;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(actionIntent);
              return true;
            }
            break menuGroups;
          // Group 18 resets a track's progress to 0. For the row the service is playing, the
          // player is reset too; for other rows only the cache progress is cleared, which needs
          // the cache service. The list redraws afterwards.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
              {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.audioService.resetPlayer();
                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                }
                handled = 1;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                handled = 1;
              }
              if (handled != 0)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuGroups;
          // Group 19 deletes the cached file, directly or through a DELETE intent to the cache
          // service.
          case 19:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteCachedFile(track.uri);
                  return true;
                }
                cacheIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", track.uri);
                startService(cacheIntent);
                return true;
              }
            }
            break menuGroups;
          // Unknown groups go to super.
          default:
            return super.onContextItemSelected(item);
          }
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio136237");
          return true;
        }
        }
      }
      else if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          track.type.isLiveStream();
          // The item is stored before showDialog(3), since onPrepareDialog reads it to pick the
          // lookup.
          this.trackInfoItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio136237_activity_title);
    // The controls come from a ViewStub. With an inflated id of View.NO_ID, the inflated root
    // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The stub is filled with the radio controls layout before any control is looked up, so the
      // findViewById calls below can see the inflated buttons.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout of itself when only row content changes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppNameResolver.resolveId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      // A restored item means a lookup was running when the activity went away; this counts as
      // restoring track info.
      this.trackInfoItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Restores the title before the service binds, so the last text is visible at once.
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation after rotation does not
    // restart playback.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist and
    // no new request is made.
    if (!Radio136237_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136237_track_types, R.array.Radio136237_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // Passes 86400000 (24 hours) as the age limit, or 0 when a track-info dialog is open or
        // being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio136237/radio_playlist_163255_130378_136237";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio136237_track_files, R.array.Radio136237_track_titles, R.array.Radio136237_track_descriptions, R.array.Radio136237_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        this.playlist = trackBuilder.build();
        updateAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh start during a manager job, the flags are recomputed; after recreation the
        // saved values are kept.
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136237_track_types, R.array.Radio136237_track_files);
      }
      if (Radio136237_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }
    // Stream 3 is the music stream, so hardware volume keys adjust playback volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      // The display rotation is recorded at creation.
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarTheme take colours from the theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it on each
    // show; OK and cancel both clear showingTrackInfo so it is not restored after rotation.
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio136237.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio136237.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds and
      // prepares a fresh one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio136237.this.trackInfoTask != null)
          {
            Radio136237.this.trackInfoTask.cancel(true);
            Radio136237.this.trackInfoTask = null;
            Radio136237.this.trackInfoItem = null;
            Radio136237.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Keeps the refresh entry only for expandable playlists and replays any spinner request made
    // before the menu existed.
    if (this.refreshNeeded)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        showRefreshing();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The running lookup is cancelled and the service reference dropped so neither outlives the
    // activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    int handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // Scrolls to the service's current index only when the service plays this list and has a
      // track; otherwise a toast.
      if (isPlayingPlaylist() && audioService.hasTrack()) {
        layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = 1;
      break;
    case R.id.refresh:
      // Saves scroll and playback state first, since the refresh replaces the playlist.
      savePlaybackState();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio136237");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = 1;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.share:
    {
      String text = "";
      // Prefers the service's now-playing text unless it is the no_track string, appending the uri
      // when the item is shareable; without a service track the local current item is described.
      // An empty result falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareable()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getTrackDescription(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = 1;
      break;
    }
    case R.id.shuffle_mode_off:
      // The two shuffle entries leave handled at 0, so super also sees them after the mode
      // changes.
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setPlaylistMode(shuffleMode, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setPlaylistMode(shuffleMode, null);
      handled = 0;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = 1;
      break;
    default:
      handled = 0;
      break;
    }
    if (handled == 0)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    // Reset here because onRetainCustomNonConfigurationInstance sets it during a configuration
    // change.
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2: each section is a heading, divider line and text triple, shown when its string is
    // non-empty and hidden otherwise.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  // Posted so the scroll runs after the new text is laid out; scrolling before
                  // layout could be clamped to the top.
                  scrollView.scrollTo(0, Radio136237.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3: picks the lookup for the requested track. Live streams use StreamInfoTask,
      // assets AssetInfoTask, and anything else RemoteInfoTask, and each result removes this
      // dialog and shows dialog 2.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream URL equal to the last recorded bad one skips the network lookup and shows the
          // details with empty stream info.
          if (isNewTrackInfoHtml(item.uri))
          {
            this.trackInfoItem = item;
            StreamInfoTask.ExpandListener streamListener = new StreamInfoTask.ExpandListener()
            {
              @Override
              public final void onStreamInfo(StreamInfo streamInfo)
              {
                Radio136237.this.showTrackInfo(item, streamInfo);
              }

              @Override
              public final void onError(String html, int errorCode)
              {
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        MetadataListener tagListener = new MetadataListener()
        {
          @Override
          public final void onMetadata(TrackMetadata metadata)
          {
            // Tags that could not be read show as empty fields.
            final String title = (metadata != null) ? metadata.title : "";
            final String artist = (metadata != null) ? metadata.artist : "";
            final String album = (metadata != null) ? metadata.album : "";
            final String year = (metadata != null) ? metadata.year : "";
            Radio136237.this.trackInfoTask = null;
            Radio136237.this.trackInfoItem = null;
            if (Radio136237.this.handler != null)
            {
              Radio136237.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio136237.this.removeDialog(3);
                  // An empty or null tag title falls back to the playlist title; artist, album and
                  // year are used as read, and the shoutcast section is blanked.
                  Radio136237.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  Radio136237.this.trackInfoArtist = artist;
                  Radio136237.this.trackInfoAlbum = album;
                  Radio136237.this.trackInfoYear = year;
                  Radio136237.this.trackInfoShoutcast = "";
                  Radio136237.this.trackInfoDescription = item.description;
                  Radio136237.this.trackInfoScrollY = 0;
                  Radio136237.this.showingTrackInfo = true;
                  Radio136237.this.showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // Asset path: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
            // folder leaves "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the details dialog still appears with the playlist's
            // own title and description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio136237.this.removeDialog(3);
                  Radio136237.this.fillTrackInfo(item, null);
                  Radio136237.this.trackInfoScrollY = 0;
                  Radio136237.this.showingTrackInfo = true;
                  Radio136237.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // A null item has nothing to look up, so the progress dialog is removed and an error event
      // is logged.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio136237.this.removeDialog(3);
          }
        });
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the pending row; a denial does
    // nothing. The pending pair is cleared for every code, including ones passed to super.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED manager state triggers a fresh expand, and a
    // SAVED state reloads with the 24-hour limit.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio136237_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is saved only while a lookup is running; onCreate treats its presence as a reason
    // to keep the flow going.
    if (this.trackInfoItem != null) {
      outState.putSerializable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll offset is read from the live view, so a rotation keeps the reader's place in
        // the description.
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Rebinds only if neither bound nor binding; the bind uses the START action with player type
    // 3, and refreshPlayerUi at the end shows whatever state is already known.
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioServiceConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      // Audio service events: state, now-playing text, position, track change and error; all go
      // through LocalBroadcastManager, so only in-process senders reach them.
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      // Results from SetRingtoneService.
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      // Manager replies: loaded, not loaded, saved, expanded and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    refreshPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves only when no manager job is running, so a save cannot race an ongoing load or expand.
    if ((this.playlistExpandable) && (!Radio136237_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding in onStop pairs with binding in onStart; both flags are cleared so the next
    // onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    // Each receiver is unregistered and nulled, so onStart registers a fresh one.
    if (this.audioReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Dropping cached views forces fresh lookups after restart and lets refreshPlayerUi reset the
    // title.
    this.trackTitleView = null;
    this.seekBar = null;
    if (this.currentTimeView != null)
    {
      // Stops the once-per-second updater, the blinking and the spinner while the screen is not
      // visible.
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    stopTimeBlink();
    hideRefreshing();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means no swatch, and the controls keep their colour; the foreground is
    // passed on, where -1 selects the theme colour.
    if (backgroundColor != -1)
    {
      this.swatchColor = backgroundColor;
      // Looks up the stub's id; this finds the controls only if the inflated layout's root carries
      // that id, and expects a LinearLayout there.
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlists delivered by the manager service and handles its errors.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean attachToService = false;
      if ("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether to attach is decided before the playlist field is replaced, comparing the
        // service's list with the old playlist.
        if ((Radio136237.this.audioService != null) && ((Radio136237.this.audioService.getPlaylist() == null) || (Radio136237.this.audioService.getPlaylist().isSameAs(Radio136237.this.playlist)))) {
          attachToService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement, so the old list's shuffle mode carries over; repeat is
        // reset to OFF.
        Playlist.ShuffleMode shuffleMode = Radio136237.this.getShuffleMode();
        Playlist loadedPlaylist = Radio136237_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          Radio136237.this.playlist = loadedPlaylist;
          Radio136237.this.playlist.repeatMode = repeatMode;
          Radio136237.this.playlist.shuffleMode = shuffleMode;
          Radio136237.this.syncServicePlaylist(Radio136237.this.playlist);
          Radio136237.this.updateAdapter();
          // A loaded playlist is saved back at once, unlike an expanded one, which the manager
          // saves itself.
          Radio136237.this.savePlaylist();
          if (attachToService)
          {
            Radio136237.this.audioService.setPlaylist(Radio136237.this.playlist);
            Radio136237.this.audioService.playerType = 3;
          }
          Radio136237.this.refreshPlayerUi();
          if ((Radio136237.this.audioService != null) && (Radio136237.this.isPlayingPlaylist()) && (Radio136237.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio136237.this.startTimeBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A load that produced nothing falls back to expanding from the resource arrays.
        Radio136237.this.refreshPlaylist();
        return;
      }
      if ("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio136237.this.audioService != null) && ((Radio136237.this.audioService.getPlaylist() == null) || (Radio136237.this.audioService.getPlaylist().isSameAs(Radio136237.this.playlist)))) {
          attachToService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio136237.this.getShuffleMode();
        Playlist loadedPlaylist = Radio136237_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          Radio136237.this.playlist = loadedPlaylist;
          Radio136237.this.playlist.repeatMode = repeatMode;
          Radio136237.this.playlist.shuffleMode = shuffleMode;
          Radio136237.this.syncServicePlaylist(Radio136237.this.playlist);
          Radio136237.this.updateAdapter();
          if (attachToService)
          {
            Radio136237.this.audioService.setPlaylist(Radio136237.this.playlist);
            Radio136237.this.audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when no playlist came back.
        Radio136237.this.hideRefreshing();
        return;
      }
      if ((!"com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev130378.app163255.Radio136237.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a name not in PlaylistStatus. Only
          // ERROR_EXPANDING has a visible effect, hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Radio136237.this.hideRefreshing();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors the audio service in the controls and rows, but drops every broadcast while the
   * service plays some other playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio136237.this.isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing shows the new now-playing text, shows pause, stops blinking and zeroes the
        // progress and time.
        case Preparing:
          if (Radio136237.this.audioService != null) {
            Radio136237.this.setTrackTitle(Radio136237.this.audioService.getNowPlayingText());
          }
          Radio136237.this.updatePlayPauseButtons(true);
          Radio136237.this.stopTimeBlink();
          if (Radio136237.this.seekBar != null) {
            Radio136237.this.seekBar.setProgress(0);
          }
          Radio136237.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Radio136237.this.resetProgress();
          Radio136237.this.updatePlayPauseButtons(false);
          Radio136237.this.stopTimeBlink();
          // On stop the title is cleared unless it already reads no_track.
          if ((Radio136237.this.statusText != null) && (!Radio136237.this.statusText.equals(Radio136237.this.getString(R.string.no_track)))) {
            Radio136237.this.setTrackTitle("");
          }
          break;
        case Playing:
          Radio136237.this.refreshPlayerUi();
          Radio136237.this.updatePlayPauseButtons(true);
          Radio136237.this.stopTimeBlink();
          break;
        // Paused shows play and starts blinking the elapsed time.
        case Paused:
          Radio136237.this.updatePlayPauseButtons(false);
          Radio136237.this.startTimeBlink();
          break;
        default:
          break;
        }
        // Every state change redraws the rows so their play indicators follow.
        RecyclerView.Adapter adapter = Radio136237.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio136237.this.seekBar != null)
        {
          // Position extras default to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          Radio136237.this.seekBar.setProgress(position);
          Radio136237.this.setCurrentTime(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
        Radio136237.this.setCurrentTime(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
        if ((title != null) && (title.length() != 0))
        {
          // While stopped, a now-playing update blanks the title instead, unless it shows
          // no_track; an empty or missing text becomes no_track.
          if ((Radio136237.this.audioService != null) && (Radio136237.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio136237.this.statusText != null) && (!Radio136237.this.statusText.equals(Radio136237.this.getString(R.string.no_track)))) {
            title = "";
          }
        }
        else
        {
          title = Radio136237.this.getString(R.string.no_track);
        }
        Radio136237.this.setTrackTitle(title);
        return;
      }
      // TRACK_CHANGED needs no action here; ERROR shows its message, if any, as the title.
      if ((!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio136237.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute; doInBackground reads the host's fields from the worker thread.
     */
    Radio136237 host;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.host.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.host.audioCacheService != null))
      {
        // storageReadable holds NetworkState.isWifi() and storageWritable holds
        // NetworkState.isDownloadAllowed(); a cached file counts as present only when the first is
        // true.
        boolean storageReadable = NetworkState.isWifi();
        boolean storageWritable = NetworkState.isDownloadAllowed();
        if (this.host.audioService != null)
        {
          boolean playingThisList = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
          // When another list is playing, each track is compared with AudioItem.empty() instead of
          // the service's item.
          AudioItem currentItem = playingThisList ? this.host.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.host.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.host.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.matches(currentItem);
              if (this.host.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                // A track flagged downloaded whose file cannot be confirmed loses the flag; a
                // DOWNLOADED state without the flag is either confirmed or reset to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageReadable && this.host.cachedFileExists(cacheItem.fileName)))
                  {
                    this.host.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageReadable && this.host.cachedFileExists(cacheItem.fileName)) {
                    this.host.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued downloads are requeued only when downloads are allowed, and never for
                // live streams or non-downloadable tracks.
                if (storageWritable && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    this.host.audioCacheService.queueDownload(track.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!playingThisList) || (!isCurrent)))
                {
                  this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING, PLAYING or PAUSED from the service; a service
              // that is neither playing nor paused leaves it as is.
              if (playingThisList && isCurrent)
              {
                CacheItem.CacheState newStatus;
                if (this.host.audioService.isPlaying())
                {
                  if (this.host.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.host.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                this.host.audioCacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the download flags are checked; playback states are left
          // untouched.
          int count = this.host.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.host.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (this.host.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageReadable && this.host.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.host.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && this.host.cachedFileExists(cacheItem.fileName)) {
                    this.host.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Redraws the list only for an uncancelled run that changed something.
      if ((!isCancelled()) && (changed) && (this.host.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
