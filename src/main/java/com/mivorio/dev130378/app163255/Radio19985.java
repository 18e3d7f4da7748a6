/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, with AudioCacheService handling downloads when
 * present. Radio19985_PlaylistManager loads and expands the playlist and reports back by local
 * broadcast to PlaylistManagerReceiver, which merges the result with whatever the audio service
 * already holds before refreshing the adapter. Playback events come back the same way through
 * AudioServiceReceiver, which updates the title, time text, blink timer and play/pause buttons,
 * but only while the service plays this activity's playlist. Track info uses managed dialogs:
 * dialog 3 shows progress and starts a background lookup, and its result fills the info fields
 * that dialog 2 displays. Setting a ringtone, notification or alarm sound first passes
 * write-settings and storage permission checks, with the request carried across them in
 * pendingRequestType and pendingTrackIndex.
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter callbacks, so
 * row taps, row context menus and button presses all arrive back here.
 */
public class Radio19985 extends MivorioActivity
  implements View.OnClickListener,
  PlaylistAdapter.OnTrackClickListener,
  PlaylistAdapter.OnTrackContextMenuListener
{

  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable is its only
   * user here.
   */
  private static ActivityHelper navChecker = new ActivityHelper();

  /**
   * -1 means not yet resolved; onCreate resolves it once, and the share paths pass it to
   * AppNameResolver.getAppName.
   */
  int appNameRes = -1;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private String statusText;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * pendingRequestType and pendingTrackIndex hold a sound-setting request across the permission
   * round trip; -1 means none is pending. Type 1, 2 or 3 stands for ringtone, notification or
   * alarm and is also used as the permission request code.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists only from API 23; below that the permission is granted at
    // install, so true is returned.
    if(Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Returns false only when a telephony manager exists and reports no phone type; a missing
    // manager counts as having phone service.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // <editor-fold defaultstate="collapsed" desc="Toolbar Menu">
  private void showRefreshAction()
  {
    boolean showProgress;
    MenuItem item = refreshItem;
    // If the menu is not built yet, the flag is set instead so that onCreateOptionsMenu expands
    // the refresh item once it exists.
    if(item != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(item);
      showProgress = false;
    } else {
      showProgress = true;
    }
    startProgressWhenReady = showProgress;
  }

  private void hideRefreshAction()
  {
    MenuItem item = refreshItem;
    if(item != null) {
      // Clearing the flag keeps a later onCreateOptionsMenu from expanding the progress action
      // again.
      android.support.v4.view.MenuItemCompat.collapseActionView(item);
    }
    startProgressWhenReady = false;
  }
// </editor-fold>

  private final Handler handler = new Handler();
  /**
   * The info fields carry the content of the track info dialog from the lookup callback to
   * onPrepareDialog(2), and onSaveInstanceState keeps them across re-creation.
   */
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask2 infoTask;
  /**
   * Item whose info is being fetched; it must be set before showDialog(3), because
   * onPrepareDialog(3) reads it to choose and start the lookup.
   */
  AudioItem pendingItem;
  /**
   * URI of the last live stream whose lookup gave no info; volatile because the stream listener
   * may write it off the UI thread.
   */
  volatile String lastBadInfoHtml;

  /**
   * True while dialog 2 is up; onPrepareDialog(2) fills the views only when it is set, and the
   * dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private int rotation = -1;
  /**
   * Binding is asynchronous, so everything that needs the service instance runs here once the
   * binder arrives.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef points at the AudioService;
      // any other binder type would fail this cast.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      final AudioService service = Radio19985.this.audioService;
      // A paused track of this playlist starts the time display blinking.
      if(service != null && isPlaylistPlaying() &&
          service.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Reconciles the activity's playlist with the service's: an empty service gets ours, and a
      // matching one is adopted so both sides edit one object.
      if (playlist != null && audioService != null) {
        boolean autoStart = false;
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(autoStart);
        } else if (playlist.isSameAs(audioPlaylist)) {
          // Switching to the service's instance keeps the current index and state the service has
          // already advanced, and the adapter is pointed at the same object.
          playlist = audioPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(autoStart);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioPlaylist);
          }
        }
        // A track index from the launch intent plays only if the service is stopped or is paused
        // on another playlist, so tapping into the screen does not interrupt playback of this
        // list. It is reset to -1 either way so it fires once.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped()
              || (audioService.isPaused() && !isPlaylistPlaying())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playOnReady = false;
        } else {
          if (playOnReady) {
            playTrack(0);
            playOnReady = false;
          }
        }
      }
    }

    public void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound = false;
    }
  };
  private Playlist playlist;
  private TrackInfoTask cacheHelper;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // Same ServiceBinder cast as the player connection.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      final String CACHE_LIST_FILENAME = "audio_cache.dat";
      // The cache list file is selected before merging in this activity's own cache file, so the
      // merge lands in the selected list.
      cacheService.selectFile(CACHE_LIST_FILENAME);
      cacheService.loadAndMerge("Radio19985_cache.dat");
    }

    public void onServiceDisconnected(ComponentName componentName)
    {
      // cacheService itself is kept, so callers still check cacheBound or handle a stale
      // reference.
      cacheBound = false;
      cacheHelper = null;
    }
  };
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Each tick flips the time text between visible and invisible; it runs while playback of this
   * list is paused, and the stop paths set the view back to VISIBLE because a tick may have left
   * it hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public void run()
    {
      if(currentTimeView != null) {
        int visibility;
        TextView textView = currentTimeView;
        // blinkVisible says what the next tick shows, then flips, so successive ticks alternate.
        if(blinkVisible == true) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        blinkVisible = ! blinkVisible;
      }
    }
  });
  private boolean blinkVisible;

  /**
   * Polls the service position once a second while playing, and stops rescheduling itself as soon
   * as the service reports it is not playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      final AudioService service = audioService;
      if(service != null) {
        if(seekBar != null) {
          int position = service.getPosition();
          // A position of -1 means the service has none, and the text falls back to 0:00.
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if(service.isPlaying() == true) {
            // Reposting from the view ties the callbacks to it, so removeCallbacks on the view in
            // refreshPlaybackUi and onStop can cancel them.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = service.getPosition();
          if(position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if(service.isPlaying() == true) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * Set when the refresh spinner is wanted before the menu exists; saved and restored with the
   * instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps the refresh item at all; set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist is built by the playlist manager service rather than read straight from
   * resources; onStart-side lifecycles (onRestart, onStop) act on it.
   */
  private boolean expandable;
  /**
   * The refresh item found in onCreateOptionsMenu; null while no menu exists or no refresh action
   * is wanted.
   */
  private MenuItem refreshItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready; cleared after it
   * is acted on.
   */
  private boolean playOnReady;
  private AudioService audioService;
  /**
   * serviceStarting stays true from bindService until onStop, which keeps onStart and playTrack
   * from binding a second time while a bind is in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Reads the mode from the local playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if(shuffleMode == null) {
      if(playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if(audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Writes the mode to both the local playlist and the service's playlist, which may be different
   * objects, then persists it so later sessions start the same way.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    Playlist audioPlaylist = null;

    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if(audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if(audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        // Stored by enum name, so renaming a ShuffleMode constant would orphan saved values.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      // Menu callers pass null and change the mode silently; the shuffle button passes a message
      // and gets a toast.
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode: service, local playlist, then the REPEAT_MODE preference, with
   * a toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    AudioService service = audioService;
    if(service != null) {
      service.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; the cancel
   * listener covers back presses and outside touches.
   */
  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private SharedPreferences getPrefs()
  {
    // A named private preferences file for playback modes, kept apart from getPreferences, which
    // holds this activity's list position.
    return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * One toast is reused and its text replaced, so fast taps on the shuffle or repeat buttons
   * update a single toast instead of queuing several.
   */
  private Toast toast = null;

  private void showToast(String message)
  {
    if(message != null && message.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Defaults used until applyToolbarColor derives colors from the toolbar theme.
   */
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  // <editor-fold defaultstate="collapsed" desc="Track Info">
  private View infoDialogView;

  private void applyToolbarColor(int color)
  {
    // -1 means derive the text color from the toolbar theme; when the theme attribute is missing,
    // the previous textColor stays.
    if(color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    // The accent starts equal to the text color and is replaced only when the toolbar theme
    // resolves.
    accentColor = textColor;
    final int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(t != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, t), textColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(textColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if(imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }
// </editor-fold>

  private void setAsRingtone(int index, int type)
  {
    // Setting a sound needs mounted external storage; every failure is reported as a long toast
    // naming the sound type.
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if(playlist != null) {
        if(playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if(item != null) {
          // Live streams have no fixed file, so they cannot become a ringtone, notification or
          // alarm sound.
          if(item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // The ringtone type alone needs a phone; notification and alarm sounds are allowed
          // without one.
          if(! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The copy and registration happen in SetRingtoneService, which receives the item, the
          // playlist's asset folder and the RingtoneManager type.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(final String text)
  {
    // The view is looked up lazily and cached; onStop does not clear this cache, unlike
    // trackTitleView.
    if(currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Marks the track current in the playlist, then asks the service to play it by index; nothing is
   * sent when the adapter has no item there or the service is not connected.
   */
  private void playTrack(int index)
  {
    if(playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item comes from the adapter, so an index beyond the adapter's rows gives a null item and
    // no playback.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if(item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);

      startService(intent);
      // Clearing the cached title view makes the next refreshPlaybackUi set the title again, since
      // it rewrites the title only when this view is null.
      trackTitleView = null;
      // With no bound service, the play intent also binds it, and onServiceConnected then
      // refreshes the screen.
      if(! serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // The text is kept in statusText even when no view exists yet, so onSaveInstanceState can save
    // it and onCreate can restore it.
    statusText = title;
    if(trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private String getRingtoneTypeName(int type)
  {
    int rid;
    // Only the three RingtoneManager types are valid; any other value throws
    // IllegalArgumentException.
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        rid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        rid = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        rid = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(rid);
  }

  private static String getAnalyticsEvent()
  {
    // Evaluates to radio_event.
    return "Radio".toLowerCase() + "_event";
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
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio19985_activity_title);
  }

  // <editor-fold defaultstate="collapsed" desc="Playlist Expansion">
  private void expandPlaylist()
  {
    // Asks the playlist manager service to rebuild the playlist from the resource arrays; the
    // result arrives as a PLAYLIST_EXPANDED broadcast.
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19985_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    String str = "Radio19985" + "/" + "radio_playlist_163255_130378_19985";
    builder.name = str;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();
    Playlist pl = builder.build();
    // The service reads this descriptor as its current playlist, so it must be set before
    // startService.
    Radio19985_PlaylistManager.setCurrentPlaylist(pl);
    // The four resource arrays give file, title, description and type for each track, matched by
    // index.
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19985_track_files);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19985_track_titles);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19985_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19985_track_types);

    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19985_playlist.json");
    // Asks the service to save the expanded list to the same JSON file that loadPlaylistService
    // reads.
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
    showRefreshAction();
  }
// </editor-fold>

  private void setupRecyclerAdapter()
  {
    // Creates the adapter on first use and afterwards only swaps its playlist, so the adapter and
    // its click listeners are built once.
    if(recyclerView == null) {
      return;
    }
    if(recyclerView.getAdapter() == null) {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio19985);
      recyclerView.setAdapter(playlistAdapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the first visible row saved by savePlaybackState, defaulting to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }

    if(playlist != null && audioService != null) {
      if(autoPlayTrack >= 0) {

        // Same autoplay rule as onServiceConnected: start only when stopped, or paused on another
        // list.
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if(playOnReady) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
          playTrack(0);
        }
      } else {
        // With nothing requested, it returns before clearing playOnReady.
        return;
      }
      playOnReady = false;
    }
  }

  private void savePlaybackState()
  {
    int visibleIndex = 0;
    if(layoutManager != null) {
      // Only the first completely visible row counts; -1, returned when no row is fully visible,
      // falls back to 0.
      visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if(visibleIndex == -1) {
        visibleIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", visibleIndex);
          if(playlist != null) {
            // Also records the player state by enum name and the current track index; commit
            // writes synchronously before onPause returns.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistPlaying()
  {
    // True only when the service holds a playlist that isSameAs this one; most UI updates are
    // gated on this.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
   */
  private int autoPlayTrack = -1;

  private void refreshPlaybackUi()
  {
    AudioService service = audioService;
    // Does nothing while the service plays another list, so that list's state never shows here.
    if(service != null && isPlaylistPlaying()) {
      if(service.hasTrack()) {
        // The title is written only when the cached view is null, which playTrack and onStop
        // arrange.
        if(trackTitleView == null) {
          String title = audioService.getNowPlayingText();
          setTrackTitle(title);
        }
        int position = audioService.getPosition();
        String timeText;
        if(position != -1) {
          timeText = TimeFormatter.format(position);
        } else {
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);
        // Restarts the once-a-second updater; removing it first keeps two copies from running.
        if(service.isPlaying() == true && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(service.isPlaying());
    }
  }

  //region Loading/Saving Playlist
  private void loadPlaylistService(long maxAgeMillis)
  {
    // The playlist manager loads the JSON file unless it is older than maxAgeMillis, and replies
    // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.LOAD", null, this, Radio19985_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19985_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.action.SAVE", null, this, Radio19985_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19985_playlist.json");
    // The service saves whatever is set as its current playlist, so this is set before the intent
    // is sent.
    Radio19985_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
//endregion

  // Hands the given playlist to the audio service, carrying over the current track and state
  // when the service is already playing a matching playlist.
  private void mergeWithServicePlaylist(Playlist newPlaylist)
  {
    if(audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if(current != null) {
        Playlist.prepare();
        // When the service's list does not match the activity's, the current track must be found
        // again in the new list, and only if the service list isSameAs the new one.
        if(! current.matches(playlist)) {
          if(! current.isSameAs(newPlaylist)) {
            return;
          }
          int currentIndex = current.getCurrentIndex();
          // The stored index is trusted only if it still points at the item the service is
          // playing; otherwise the item is looked up, first as an item and then by URI.
          if(currentIndex == -1 || ! AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if(item != null) {
              currentIndex = newPlaylist.indexOf(item);
              if(currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // A -1 from the lookups fails isValidIndex, and the new list keeps its own index.
          if(newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied whenever the service has a playlist, so the list shows
        // Playing or Paused correctly after a reload.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onTrackClick(int position)
  {
    // A negative position means no row, so it is ignored.
    if(position < 0)
      return;

    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio19985");
  }

  /**
   * Builds the row's long-press menu; each item's id is the row position and its group says which
   * action it is, which onContextItemSelected reads back.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    AudioItem item;
    Playlist pl = playlist;
    if(pl != null) {
      if(pl.isValidIndex(position)) {
        item = pl.getItem(position);
        if(item != null) {
          menu.setHeaderTitle(item.title);
          // Track info is offered only when the row resolves to an item.
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option also needs phone service, matching the check in setAsRingtone; each
        // option appears only when its flag is set.
        if(ringtoneAllowed && hasPhoneService()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Dispatches on group id, with the item id as the track index; an id of -1 goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if(id == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch(groupId) {
      // Group 6 sets pendingItem and opens progress dialog 3, whose onPrepareDialog starts the
      // lookup.
      case 6:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if(audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Groups 1 to 3 ask for the system write-settings permission first; with it the request goes
      // straight on to the storage permission check.
      case 1:
        if(ringtoneAllowed) {
          if(canWriteSettings()) {
            setSoundForTrack(1, id);
          } else {
            showWriteSettingsDialog(1, id);
          }
          break;
        }
        break;
      case 2:
        if(notificationAllowed) {
          if (canWriteSettings()) {
            setSoundForTrack(2, id);
          } else {
            showWriteSettingsDialog(2, id);
          }
          break;
        }
        break;
      case 3:
        if(alarmAllowed) {
          if (canWriteSettings()) {
            setSoundForTrack(3, id);
          } else {
            showWriteSettingsDialog(3, id);
          }
          break;
        }
        break;
      // Group 4 shares a text built from the row's item, falling back to a listening_to line with
      // the app name when that text is empty.
      case 4:
        if(shareAllowed) {
          Intent shareIntent = null;
          if(playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if(audioItem != null) {
              String s = getNowPlayingText(audioItem);
              if(s.length() == 0) {
                String title = AppNameResolver.getAppName(this, appNameRes);
                s = getString(R.string.listening_to, title);
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, s);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if(shareIntent != null) {
            startActivity(shareIntent);
            break;
          }
        }
        break;
      // Groups 14 and 15 both play the row.
      case 14:
      case 15:
        playTrack(id);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio19985");
        break;
      // Groups 16 and 17 pause or stop only if the row is the current track of the playlist the
      // service is playing.
      case 16:
        if(audioService != null) {
          if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if(audioService != null) {
          if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Group 18 resets the row's saved progress to 0; if the row is the service's current track
      // the player is reset as well.
      case 18:
        if(audioService != null && playlist != null) {
          boolean canClear = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          boolean didClear = false;
          if(canClear) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // resetPlayer is only called for the current track of this playlist, so another list's
            // playback is left alone.
            audioService.resetPlayer();
            if(cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
            }
            didClear = true;
          } else if(cacheService != null) {
            cacheService.setProgress(playlist.getUri(id), 0);
            didClear = true;
          }
          if(didClear) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Group 11 downloads and then plays the track; group 12 only queues the download. Live
      // streams and non-downloadable items do nothing.
      case 11:
      case 12:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if(audioItem != null && audioItem.isDownloadable()) {
            if(! audioItem.type.isLiveStream()) {
              if(groupId == 11) {
                // Each PendingIntent gets its own request code from IdGenerator so a new one does
                // not reuse an earlier one with the same code.
                int requestCode = IdGenerator.next();
                final Playlist pl = playlist;

                final String audioTitle = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                if(pl != null) {
                  playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", pl.id);
                }
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio19985_PlaylistManager.getPrefix());
                if(audioTitle != null && ! audioTitle.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", audioTitle);
                }

                Intent loadIntent = Radio19985_PlaylistManager.createLoadIntent(this, "Radio19985_playlist.json");
                // The nested load intent lets the service reload this playlist from its JSON file
                // when the download finishes and the activity may be gone.
                playIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // This play intent is what runs when the download completes, starting the track at
                // index id with player type 3.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if(pendingIntent != null) {
                  if(cacheService != null) {
                    // With the cache service connected, the call goes straight to it; otherwise
                    // the same download is sent as an intent with AUTOPLAY set.
                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio19985");
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              } else {
                // Queued downloads carry no autoplay intent.
                if(cacheService != null) {
                  cacheService.queueDownload(audioItem.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
              return true;
            }
          }
        }
        break;
      // Group 19 deletes the row's cached file, through the service if connected or by intent
      // otherwise.
      case 19:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if(audioItem != null) {
            if(cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      // Group 13 cancels a download, but only when the cache service is connected; there is no
      // intent fallback.
      case 13:
        if(playlist != null) {
          if(cacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if(audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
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
   * Routes button presses; play, pause and stop need a connected service and do nothing without
   * one.
   */
  @Override
  public void onClick(View v)
  {
    // Get ID of clicked item.
    if(v == null)
      return;

    int id = v.getId();

    if(id == R.id.play) {
      if(audioService != null) {
        // Play always hands this playlist to the service first, taking over from any other list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist, index 0 is sent.
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio19985");
      }
    } else if(id == R.id.pause) {
      if(audioService != null) {

        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if(id == R.id.stop) {
      final AudioService service = audioService;
      if(service != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if(id == R.id.prev) {
      // Previous and next go through the service while it plays this list; otherwise only the
      // local cursor moves and the rows are redrawn.
      if(isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        final Playlist pl = playlist;
        if(pl != null) {
          pl.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if(id == R.id.next) {
      if(isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        final Playlist pl = playlist;
        if(pl != null) {
          pl.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if(id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
      // SEQUENTIAL.
      if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if(id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is no
      // playlist.
      switch(repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Called from the lookup callbacks; the dialog work is posted to the handler so it runs on the
   * UI thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // Clearing these at once means a progress-dialog cancel arriving after the result finds no
    // task to cancel.
    infoTask = null;
    pendingItem = null;
    if(handler != null) {
      handler.post(new Runnable() {
        public void run()
        {
          // removeDialog discards the managed progress dialog so the next showDialog(3) builds a
          // fresh one.
          removeDialog(3);
          // null or the shared empty instance means no stream info, so only the item title is
          // shown and the stream section stays hidden.
          if(info == null || info == StreamInfo.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
          } else {
            String divider = System.getProperty("line.separator");

            // The song title goes under the station title after two line separators, e.g. a
            // station Jazz FM playing Blue in Green gives Jazz FM, a blank line, then Blue in
            // Green.
            if(info.getSongTitle().length() > 0) {
              infoTitle = item.title + divider + divider + info.getSongTitle();
            } else {
              infoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            String status;
            // online is treated as a flag: any non-zero value shows the online status.
            if(info.online != 0) {
              status = getString(R.string.metadata_status_online);
            } else {
              status = getString(R.string.metadata_status_offline);
            }
            builder.append(status).append(divider);
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            builder.append(listeners).append(divider);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            builder.append(peakListeners).append(divider);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            builder.append(maxListeners).append(divider);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            builder.append(bitrate);
            infoShoutcast = builder.toString();
          }
          infoAlbum = "";
          infoArtist = "";
          infoYear = "";
          infoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * False for a null URI and for the URI of the last stream that gave no info, so that stream is
   * not queried again.
   */
  private boolean isNewTrackInfo(final String uri)
  {
    return uri != null && ! uri.equals(lastBadInfoHtml);
  }

  /**
   * type 1, 2 or 3 means ringtone, notification or alarm, index is the row. It records the
   * request, then either asks for storage permission or sets the sound at once.
   */
  private void setSoundForTrack(int type, int index)
  {
    pendingRequestType = type;
    pendingTrackIndex = index;

    // Without the storage permission the request stays pending, and onRequestPermissionsResult
    // completes it.
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(Radio19985.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(msg, listener, cancelListener);
      } else {
        // No rationale is needed, so the system prompt is shown at once with type as the request
        // code.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      int ringtoneType = -1;
      // Maps 1, 2 and 3 to the RingtoneManager types; any other value sets nothing but still
      // clears the pending request.
      switch(type) {
        case 1:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setAsRingtone(index, ringtoneType);
          break;
        case 2:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setAsRingtone(index, ringtoneType);
          break;
        case 3:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setAsRingtone(index, ringtoneType);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the request, then offers the system screen where the user can grant write-settings
   * access to this package.
   */
  private void showWriteSettingsDialog(final int type, final int index)
  {
    pendingRequestType = type;
    pendingTrackIndex = index;

    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which)
      {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
            // Request code 50 is what onActivityResult checks to resume the pending request.
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(msg, listener, cancelListener);
  }

  /**
   * Builds a share line such as Song (Artist, Album, Year) plus the URI when shareable, and wraps
   * it in the listening_to string.
   */
  private String getNowPlayingText(AudioItem currentItem)
  {
    String nowPlayingText = "";
    if(currentItem != null) {
      String nowPlaying = currentItem.title;
      if(nowPlaying != null && nowPlaying.length() > 0) {
        final String trackArtist = currentItem.artist;
        final String trackAlbum = currentItem.album;
        final String trackYear = currentItem.year;
        final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        final boolean hasYear = trackYear != null && trackYear.length() > 0;
        // The parenthesis lists only the parts present, comma-separated: title Song with artist A
        // and year 1999 but no album gives Song (A, 1999).
        if(hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          if(hasArtist) {
            nowPlaying += trackArtist;
            if(hasAlbum) {
              nowPlaying += ", " + trackAlbum;
            }
            if(hasYear) {
              nowPlaying += ", " + trackYear;
            }
          } else if(hasAlbum) {
            nowPlaying += trackAlbum;
            if(hasYear) {
              nowPlaying += ", " + trackYear;
            }
          } else if(hasYear) {
            nowPlaying += trackYear;
          }
          nowPlaying += ")";
        }
        // Shareable items add their URI after a space.
        if(currentItem.isShareable()) {
          if(nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += currentItem.uri;
        }
        nowPlayingText = nowPlaying;
      } else {
        // An item without a title uses its URI alone.
        String uri = currentItem.uri;
        if(uri != null && uri.length() > 0) {
          nowPlayingText = currentItem.uri;
        }
      }
    }
    // The string is wrapped even when empty, so a null item still yields the listening_to text
    // with nothing filled in.
    return getString(R.string.listening_to, nowPlayingText);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the static checker with the material key.
    return navChecker.isReachable(this, "material");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean succeeded = false;
    final Playlist pl = playlist;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls to the service's current track only when it plays this list and has a track;
        // otherwise a toast says there is none.
        if (isPlaylistPlaying() && audioService.hasTrack()) {
          layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        succeeded = true;
        break;
      case  R.id.refresh:
        // The list position is saved before the expansion replaces the playlist and adapter
        // contents.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio19985");
        Analytics.trackEvent("Radio", "Refresh", null);
        succeeded = true;
        break;
      case R.id.repeat_mode_off:
        if(pl != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          succeeded = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(pl != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          succeeded = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(pl != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          succeeded = true;
        }
        break;
      // The shuffle items leave succeeded false, so the superclass also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.share:
        // Prefers the service's now-playing text unless it is empty or the no_track placeholder,
        // then appends the current item's URI when shareable.
        String nowPlayingText = "";
        AudioService service = audioService;
        if(service != null && service.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if(nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if(currentItem != null && currentItem.isShareable()) {
            if(nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else {
          final Playlist pl2 = playlist;
          // Without a service track, the local playlist's current item is used if it has one.
          if(pl2 != null && pl2.getCurrentIndex() != -1) {
            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
          }
        }
        // As a last resort the share text names the app.
        if(nowPlayingText.length() == 0) {
          String appName = AppNameResolver.getAppName(this, appNameRes);
          nowPlayingText = getString(R.string.listening_to, appName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        succeeded = true;
        break;
      case R.id.stop:
        final AudioService svc = audioService;
        if(svc != null) {
          Intent stopIntent = new Intent(svc.getStopAction(), null, this, svc.getClass());
          startService(stopIntent);
        }
        succeeded = true;
        break;
    }
    // Items not handled here, or whose case left succeeded false, go to the superclass.
    return succeeded ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the write-settings request from showWriteSettingsDialog.
    if(requestCode == 50) {
      if(canWriteSettings()) {
        // Granted: the saved request runs again through setSoundForTrack, which may still need the
        // storage permission. Denied: the request is dropped.
        if(pendingRequestType != -1 && pendingTrackIndex != -1) {
          setSoundForTrack(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the sound types used by setSoundForTrack; on a grant the sound is set
   * for the saved row.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared after any result, including denial and unrelated codes.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows exactly one of play and pause; pause appears only while playing and while the service
   * plays this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // A playing service on another list still shows the play button here.
    isPlaying = isPlaying && isPlaylistPlaying();
    ImageButton button = playButton;
    if(button == null) {
      // The buttons are looked up lazily and cached in fields shared with onCreate.
      button = (ImageButton) findViewById(R.id.play);
      playButton = button;
    }
    if(button != null) {
      if(isPlaying) {
        button.setVisibility(View.GONE);
      } else {
        button.setVisibility(View.VISIBLE);
      }
    }
    button = pauseButton;
    if(button == null) {
      button = (ImageButton) findViewById(R.id.pause);
      pauseButton = button;
    }
    if(button != null) {
      if(isPlaying) {
        button.setVisibility(View.VISIBLE);
      } else {
        button.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The share item is forced into the toolbar when shown; the refresh item is kept only for
   * expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if(shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null ) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed is shown now that the refresh item can be found.
    if(needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady == true) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Ads load into contentAdLayout after the superclass's delayed-load hook runs.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Dialog 3 is the indeterminate progress shown during the info lookup; dialog 2 shows the
   * result.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id) {
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and forgets the pending item,
        // so no result dialog follows.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            TrackInfoTask2 task = infoTask;
            if(task != null) {
              task.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      // The inflated view is kept in infoDialogView so onPrepareDialog and onSaveInstanceState can
      // reach its children.
      case 2: {
        infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Managed dialogs call this on every show, so dialog 3 starts a lookup here and dialog 2
   * refreshes its views from the info fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 3:
        // pendingItem is null when the dialog is shown without a requested item; the branch at the
        // end then just removes the dialog.
        if(pendingItem != null) {
          final AudioItem item = pendingItem;
          if(item.type.isLiveStream()) {
            // Live streams are queried for stream info unless this URI already gave none, in which
            // case the empty result is shown straight away.
            if(isNewTrackInfo(item.uri)) {
              pendingItem = item;
              final StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {
                @Override
                public void onStreamInfo(StreamInfo info)
                {
                  if(info == null || info == StreamInfo.empty()) {
                    // Remembering the URI makes later requests for this station skip the network
                    // query.
                    lastBadInfoHtml = item.uri;
                  }
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String html, final int errorCode)
                {
                  // onStreamInfo(StreamInfo.empty()) follows and records the URI.
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              infoTask = streamTask;
              streamTask.execute(item.uri);
            } else {
              // Still routed through showTrackInfo, so the progress dialog is removed and the info
              // dialog appears.
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingItem = item;
            final MetadataListener callback = new MetadataListener() {
              @Override
              public void onMetadata(final TrackMetadata metadata)
              {
                // With no metadata the title is null, so the dialog falls back to the item's own
                // title, and album, artist and year are empty and hidden.
                final String title = metadata != null ? metadata.title : null;
                final String album = metadata != null ? metadata.album : "";
                final String artist = metadata != null ? metadata.artist : "";
                final String year = metadata != null ? metadata.year : "";
                infoTask = null;
                pendingItem = null;
                if(handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      infoTitle = title != null && title.length() > 0 ? title : item.title;
                      infoAlbum = album;
                      infoArtist = artist;
                      infoYear = year;
                      infoShoutcast = "";
                      infoDescription = item.description;
                      infoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // Asset tracks are read from the APK; all others are looked up remotely by URI.
            if(item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              infoTask = assetTask;
              try {
                String filename = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty playlist folder is prefixed, e.g. folder radio and file a.mp3 open
                // radio/a.mp3.
                if(folder != null && ! "".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                assetTask.execute(afd);
              } catch(IOException ex) {
                ex.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if(handler != null) {
                  handler.post(new Runnable() {
                    public void run()
                    {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              infoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        } else {
          // The removal is posted rather than done here, which is during dialog preparation.
          if(handler != null) {
            handler.post(new Runnable() {
              public void run()
              {
                removeDialog(3);
              }
            });
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      // Each section shows its heading, divider line and text only when its field is non-empty,
      // and hides all three otherwise.
      case 2:
        if(showingTrackInfo && infoDialogView != null) {
          TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
          if(textView != null) {
            String text;
            // An empty title shows the track_has_no_title text instead of a blank line.
            if(infoTitle != null && infoTitle.length() > 0) {
              text = infoTitle;
            } else {
              text = getString(R.string.track_has_no_title);
            }
            textView.setText(text);
          }
          View heading = infoDialogView.findViewById(R.id.artist_heading);
          View line = infoDialogView.findViewById(R.id.artist_line);
          textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
          if(infoArtist != null && infoArtist.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
              textView.setText(infoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }
            if(line != null) {
              line.setVisibility(View.GONE);
            }
            if(textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = infoDialogView.findViewById(R.id.album_heading);
          line = infoDialogView.findViewById(R.id.album_line);
          textView = (TextView) infoDialogView.findViewById(R.id.album_text);
          if(infoAlbum != null && infoAlbum.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
              textView.setText(infoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }
            if(line != null) {
              line.setVisibility(View.GONE);
            }
            if(textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = infoDialogView.findViewById(R.id.year_heading);
          line = infoDialogView.findViewById(R.id.year_line);
          textView = (TextView) infoDialogView.findViewById(R.id.year_text);
          if(infoYear != null && infoYear.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
              textView.setText(infoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }
            if(line != null) {
              line.setVisibility(View.GONE);
            }
            if(textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = infoDialogView.findViewById(R.id.shoutcast_heading);
          line = infoDialogView.findViewById(R.id.shoutcast_line);
          textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
          if(infoShoutcast != null && infoShoutcast.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
              textView.setText(infoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }
            if(line != null) {
              line.setVisibility(View.GONE);
            }
            if(textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = infoDialogView.findViewById(R.id.description_heading);
          line = infoDialogView.findViewById(R.id.description_line);
          textView = (TextView) infoDialogView.findViewById(R.id.description_text);
          if(infoDescription != null && infoDescription.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
              textView.setText(infoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
              if(scrollView != null) {
                // The saved scroll offset is applied after layout by posting, since scrolling
                // before the text is measured has no effect.
                scrollView.post(new Runnable() {
                  public void run()
                  {
                    scrollView.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }
            if(line != null) {
              line.setVisibility(View.GONE);
            }
            if(textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      default:
        return;
    }
  }

  private boolean retaining;
  /**
   * Saves the info dialog's content and fetch state so a re-created activity can show the same
   * dialog or resume the lookup.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    AudioItem item = pendingItem;
    if(item != null) {
      // A lookup in progress is saved as its item; onCreate restores it as pendingItem so the
      // recreated progress dialog can start the lookup again.
      outState.putSerializable("GettingTrackInfo", item);
    }
    outState.putString("LastBad7Html", lastBadInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing;
    // otherwise the last stored value is saved.
    if(showingTrackInfo) {
      View view = infoDialogView;
      if(view != null) {
        view = infoDialogView.findViewById(R.id.scrollview);
        if(view != null) {
          infoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", infoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", expandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  protected void onDestroy()
  {

    // The lookup is cancelled so its callback does not post dialog work for a destroyed activity.
    TrackInfoTask2 task = infoTask;
    if(task != null) {
      task.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Binds the audio service and registers the three local receivers; onStop undoes each of these.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    // serviceStarting guards against a second bind while the first is still connecting.
    if(! serviceBound && ! serviceStarting) {
      serviceStarting = true;
      Intent startIntent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only if none is registered, so repeated onStart calls do not
    // register duplicates.
    if(audioReceiver == null) {
      // Register broadcast receiver
      IntentFilter toServiceIntentFilter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
      toServiceIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      toServiceIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
      toServiceIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
      toServiceIntentFilter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
      toServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if(audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, toServiceIntentFilter);
      }
    }
    if(ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if(playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Brings the UI up to date at once when the service is already connected.
    refreshPlaybackUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on return: an expanded one is expanded again, and a
    // saved one is reloaded if under a day old.
    if(expandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio19985_PlaylistManager.getStatus(this);
      if(playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if(playlistStatus == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one day.
        long maxAge = 1000 * 60 * 60 * 24;
        loadPlaylistService(maxAge);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
  {
    // -1 means no swatch color; the controls keep their background, but the text color is still
    // applied.
    if(swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if(layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(swatchTextColor);
  }

  /**
   * Persists the playlist and releases everything onStart acquired, leaving no bound service,
   * receivers or running timers while stopped.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // Skipped while the manager is already saving or expanding.
    if(expandable && ! Radio19985_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceStarting is cleared with the binding so the next onStart binds again.
    if(serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if(audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if(ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing the cached title view makes the next refreshPlaybackUi write the title again; the
    // seek bar is looked up again when needed.
    trackTitleView = null;
    seekBar = null;
    // The blinker may have left the time hidden, so it is stopped and the text made visible again.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    hideRefreshAction();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // List position and player state are saved on every pause.
    savePlaybackState();
    retaining = false;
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

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Inflates the controls, sets up the list, restores saved state, then either loads the playlist
   * through the manager service or builds it from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio19985_activity_title);
    // The ViewStub becomes the radio_controls layout; NO_ID keeps the inflated root from taking a
    // new id.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if(musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View view = musicControlsStub.inflate();
      if(view == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if(stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if(stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The list view is looked up without a null check; the audio_main layout must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(appNameRes == -1) {
      appNameRes = AppNameResolver.resolveId(this);
    }

    boolean isRestoring = false;
    // Restores the fields saved in onSaveInstanceState, including the track info and the
    // refresh-action flags.
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
      AudioItem item = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
      pendingItem = item;
      if(pendingItem != null) {
        isRestoring = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so a re-created activity does not start
    // the track again.
    if(intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playOnReady = false;
    // When the manager is idle it starts a load for expandable lists; when it is busy its running
    // work will broadcast a result.
    if(! Radio19985_PlaylistManager.isLoadingOrExpanding(this)) {
      expandable = Playlist.isExpandable(this, R.array.Radio19985_track_types, R.array.Radio19985_track_files);
      if(expandable) {
        needRefreshAction = true;
        long maxAge;
        // A restored info dialog or lookup asks for a load with a maximum age of zero instead of
        // one day.
        if(showingTrackInfo || isRestoring) {
          maxAge = 0;
        } else {
          maxAge = 1000 * 60 * 60 * 24;
        }
        loadPlaylistService(maxAge);
      } else {
        // <editor-fold defaultstate="collapsed" desc="Loading non-expandable playlist">
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String str = "Radio19985" + "/" + "radio_playlist_163255_130378_19985";
        builder.name = str;
        // Non-expandable playlists are built at once from the four resource arrays and never go
        // through the manager service.
        builder = builder.fromResources(this,
          R.array.Radio19985_track_files,
          R.array.Radio19985_track_titles,
          R.array.Radio19985_track_descriptions,
          R.array.Radio19985_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        final String id = this.getClass().getName();
        builder.id = id;
        playlist = builder.build();
        setupRecyclerAdapter();

        // </editor-fold>
      }
    } else {
      // On a fresh start the expandable flag is recomputed; after re-creation the restored value
      // is kept.
      if(savedInstanceState == null) {
        expandable = Playlist.isExpandable(this, R.array.Radio19985_track_types, R.array.Radio19985_track_files);
        needRefreshAction = expandable;
      }
      if(Radio19985_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys control the music stream while this screen is shown.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, container);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      rotation = display.getRotation();
    }
    // -1 makes the colors come from the toolbar theme until a swatch arrives.
    applyToolbarColor(-1);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(! "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's replies: a load or expansion swaps in the new playlist, a failed load
   * starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean isSet = false;

      if("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap: the service takes the new list only if it has none or holds
        // the list being replaced.
        if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          isSet = true;
        }
        // Loaded playlists always get repeat OFF and the shuffle mode read from the old list.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Radio19985_PlaylistManager.getCurrentPlaylist();
        if(savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Merging carries over the service's current track and state before the adapter shows
          // the list.
          mergeWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          // Saving right after a load rewrites the file through the manager.
          savePlaylist();
          if(isSet) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          final AudioService service = audioService;
          if(service != null && isPlaylistPlaying() &&
            service.getState() == AudioService.PlaybackState.Paused) {
            if(blinker != null) {
              blinker.start();
            }
          }
        }
      } else if("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // No usable saved file, so the list is rebuilt from resources.
        expandPlaylist();

      } else if("com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          isSet = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Radio19985_PlaylistManager.getCurrentPlaylist();
        if(savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          if(isSet) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops after every expansion broadcast, even when the manager had no playlist
        // to give.
        hideRefreshAction();

      } else if(! "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev130378.app163255.Radio19985.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the ERROR broadcast reaches this branch; its status extra names a PlaylistStatus,
        // and valueOf throws on an unknown name.
        String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
        if(status != null) {
          // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
          switch(PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Mirrors the service's broadcasts onto this screen while the service plays this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // All broadcasts are ignored while another playlist is playing.
      if(! isPlaylistPlaying()) {
        return;
      }

      if("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {

        String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name and is parsed with valueOf.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch(state) {
          // Preparing shows the new title, shows pause at once and resets the time to 0:00.
          case Preparing:
            if(audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if(blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Playing refreshes the screen, which also restarts the once-a-second updater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if(blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows play and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            if(blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            // Stopped resets the seek bar and time and clears the title, unless it already shows
            // the no_track text.
            if(seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            // Stopped stops the blinker, as Preparing and Playing do. Only Paused starts it.
            if(blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after any state change so their play indicators follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {

        if(seekBar != null) {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track string; with the service stopped, a real title is
        // cleared instead of replaced.
        if(text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);

      } else if(! "com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title line in place of the track name.
        String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
        if(errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  private boolean hasCachedFile(String path)
  {
    // True only when the cache service is connected, the path is non-empty and the service's
    // cached file for it exists.
    return cacheService != null && path != null && path.length() > 0 &&
      new File(cacheService.getCachedPath(path)).exists();
  }

  /**
   * Reconciles each tracked cache record of the playlist with the files present and with what the
   * service is playing, and redraws the list if any record changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, since doInBackground reads it without a null check.
     */
    Radio19985 activity;

    @Override
    protected final void onCancelled()
    {

    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Set when any record changes; onPostExecute redraws the list only then.
      boolean invalidate = false;
      if(activity.playlist != null && activity.cacheService != null) {
        boolean isWifi = NetworkState.isWifi();
        boolean isOnline = NetworkState.isDownloadAllowed();
        if(activity.audioService != null) {
          // Playback states are adjusted only when the service plays this playlist.
          boolean isMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem audioItem;
          if(isMatch) {
            audioItem = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another playlist, AudioItem.empty() stands in as the current
            // item, so no track in this list counts as current.
            audioItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for(int i = 0; i < count; i++) {
            if(isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.matches(audioItem);
            if(activity.cacheService.isTracked(uri)) {
              CacheItem info = activity.cacheService.getCacheItem(uri);
              // A record marked downloaded is cleared unless on Wi-Fi with the file present; a
              // DOWNLOADED state without the flag is fixed the other way, or reset to NONE.
              if(info.downloaded) {
                if(! (isWifi && activity.hasCachedFile(info.fileName))) {
                  activity.cacheService.setDownloaded(uri, false);
                  invalidate = true;
                }
              } else if(info.state == CacheItem.CacheState.DOWNLOADED) {
                if(isWifi && activity.hasCachedFile(info.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                invalidate = true;
              }
              CacheItem.CacheState state = info.state;
              // Tracks left in PLAYING or STREAMING that are not the service's current track
              // become STOPPED.
              if(! isOnline || state != CacheItem.CacheState.QUEUED) {
                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                  (! isMatch || ! isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  invalidate = true;
                }
              } else if(item.isDownloadable() && ! item.type.isLiveStream()) {
                // While downloads are allowed, a QUEUED record of a downloadable, non-live track
                // is queued again.
                activity.cacheService.queueDownload(item.uri);
              }
            }
            // The current track gets STREAMING, PLAYING or PAUSED to match the service.
            if(isMatch && isCurrent) {
              if(activity.audioService.isPlaying()) {
                if(activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              } else if(activity.audioService.isPaused()) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              } else {
                // No state is set when the service is neither playing nor paused.
                continue;
              }
              invalidate = true;
            }
          }
        } else {
          // Without a service only the file reconciliation runs; records without a change are
          // skipped.
          int count = activity.playlist.size();
          for(int i = 0; i < count; i++) {
            if(isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String uri = item.uri;
            if(activity.cacheService.isTracked(uri)) {
              CacheItem info = activity.cacheService.getCacheItem(uri);

              if(info.downloaded) {
                if(isWifi && activity.hasCachedFile(info.fileName)) {
                  continue;
                }
                activity.cacheService.setDownloaded(uri, false);
              } else if(info.state == CacheItem.CacheState.DOWNLOADED) {
                if(isWifi && activity.hasCachedFile(info.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              invalidate = true;
            }
          }
        }
      }
      // Returned boxed because the task is typed on Object.
      return new Boolean(invalidate);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      final Boolean invalidate = (Boolean) result;
      // A cancelled task skips the redraw even if records changed.
      if(! isCancelled()) {
        if(invalidate) {
          if(activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
}
