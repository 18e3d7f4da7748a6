/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, drives
 * AudioService through intents, and mirrors playback state from local broadcasts. onCreate either
 * builds the playlist from resource arrays or asks Radio19986_PlaylistManager to load or expand
 * it. PlaylistManagerReceiver installs that result, reconciles it with the service through
 * syncPlaylist, and redraws the list. onStart binds the audio service and registers three
 * receivers, and onStop undoes both and saves the playlist. Row taps and context-menu groups end
 * in playTrack or service intents. Ringtone actions pass through a write-settings gate and then a
 * storage-permission gate, with pendingPermission and pendingTrackIndex carrying the request
 * across each round trip.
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

/**
 * Serves as the click listener for the play, pause and stop buttons and as the adapter's row-tap
 * and row-context-menu listener, so every user path ends in the same playTrack or service-intent
 * code.
 */
public class Radio19986 extends MivorioActivity implements View.OnClickListener
        , PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One static helper is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Holds the swatch primary colour from onToolbarSwatchReady, which paints the music controls
     * background with it whenever that colour is not -1.
     */
    private int toolbarColor;
    /**
     * Inflated only in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look
     * up its children, so it stays null until that dialog has been built once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState, reset
     * to 0 whenever fresh info is shown, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. updateTrackInfoText or the metadata callback
     * fills them, and the saved-state bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared on result or
     * failure, and it is saved as "GettingTrackInfo" so a recreated activity knows a request was
     * in flight.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed. It is volatile so a write made from the
     * error callback is visible to whichever thread next runs isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable. When true the playlist travels through the manager service
     * (load, expand, save), and onRestart and onStop do their manager work only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. onServiceConnected and
     * refreshPlaylistView consume it by resetting it to false.
     */
    private boolean playOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the menu exists or when the refresh entry was removed,
     * and updateRefreshItem and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists, or restored from saved state.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to choose the load max age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. onServiceConnected swaps in the service's instance when both are
     * the same playlist, and PlaylistManagerReceiver swaps in the manager's loaded one.
     */
    private Playlist playlist;
    private TrackInfoTask serviceTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Set to -1 until onCreate resolves it through AppNameResolver. The share paths use it to name
     * the app in their fallback text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request codes: 1 is ringtone, 2 is notification and 3 is alarm, following the
     * switches below. A value of -1 here and in pendingTrackIndex means no request is waiting.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so later calls only change its text
     * before showing it again.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * again with the swatch colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBindPending
     * keeps onStart and playTrack from starting a second bind while one is in flight, and onStop
     * clears it.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These four flags gate both the context-menu entries and their handlers. No code in this
     * class assigns them after these initialisers.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. Otherwise
     * it removes the item.
     */
    private boolean shareAsAction = true;
    private boolean cacheBound;
    /**
     * Next visibility the blinker gives the time view. Each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, so
     * runnables posted from task callbacks change dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. It stays -1 when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch. It
     * is played once when playlist and service are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so no cache sync keeps running after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Binding callback for AudioService. It stores the service, redraws controls, reconciles the
     * two playlists, and then honours a pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When our own playlist is paused in the service, the elapsed time starts blinking
            // straight away instead of waiting for the next state broadcast.
            if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinker();
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service has nothing loaded, it receives our playlist with autoplay off,
                // so binding alone never starts audio.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // Adopting the service's instance means index and state changes the service
                    // makes are seen directly by this screen and by the adapter.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // autoPlayTrack takes priority over playOnLoad, and the return skips the
                // playOnLoad branch. For example, launched with AutoPlayTrack=2 while the service
                // is stopped, track 2 plays and both flags are cleared.
                if (autoPlayTrack >= 0)
                {
                    // Audio is not taken over from another playlist that is playing. A paused
                    // other playlist, or a stopped service, may be replaced.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isOwnPlaylistActive()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                if (playOnLoad)
                {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. Once connected, the cache service
            // selects its main file first and then merges this screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio19986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            serviceTask = null;
        }
    };
    /**
     * Each tick toggles the time view between visible and invisible, which makes the elapsed time
     * blink while paused. resetBlinker stops the timer and forces the view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It re-posts itself only while isPlaying is true,
     * so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position. The bar is handed -1 and the
                // text shows 0:00. Otherwise both show the same millisecond value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // It posts on the seek bar when one is cached and on the time view otherwise.
                    // refreshPlaybackUi removes callbacks only from the time view before posting.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Builds share text from a playlist item, wrapped in the listening_to format. Example: title
     * "Song", empty album, artist "Band", year "1999" and a shareable uri U give "Song (Band,
     * 1999) U".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of album, artist or year is non-empty,
                // and the parts that are present are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only after a titled item and only when the item is
                // shareable. An untitled item falls to the else branch, which uses the bare uri
                // regardless of shareability.
                if (item.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor uri, still returns the format applied to an
        // empty string.
        return getString(R.string.listening_to, text);
    }
    /**
     * Last step of the ringtone flow. It records the request in the pending fields before checking
     * storage permission, so the rationale dialog and onRequestPermissionsResult can recover the
     * track and type later.
     */
    private void setRingtoneWithPermission(final int permission, final int trackIndex)
    {
        pendingPermission = permission;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system request is made only after the user confirms.
            // The request code is the pending type code, which onRequestPermissionsResult switches
            // on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks the system for the permission. Cancel, or any other
                                // button, drops the pending request, as does dismissing the
                                // dialog.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio19986.this
                                                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermission = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the system prompt is shown directly, using the type code 1,
                // 2 or 3 as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            }
        }
        else
        {
            // With the permission already granted, the code maps to a RingtoneManager type. A code
            // outside 1 to 3 does nothing, but the pending fields are still cleared.
            switch (permission)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds, and
     * callers pass 0 when restoring the info dialog and 86400000 (24 hours) otherwise.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED outcome.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.action.LOAD", null, this, Radio19986_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19986_playlist.json");
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Result path for live-stream info. It clears the task and pending item at once, then posts
     * the dialog swap to the UI thread: the progress dialog is removed, the fields are filled and
     * dialog 2 opens with scroll 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    updateTrackInfoText(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label reads lastBadHtml when the posted runnable runs, so a
                    // fetch whose onError already recorded this uri is logged as invalid.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, which may be the same
     * object, then persists it under PLAYLIST_MODE with a synchronous commit. Menu paths pass null
     * text to stay silent, and button paths pass a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    /**
     * Same pattern as setPlaylistMode for repeat. The service is updated through its setter rather
     * than a field write, and the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    /**
     * Static and given the activity so the background CacheSyncTask can call it. It returns false
     * with no cache service or an empty key, and otherwise reports whether the path the cache
     * service gives for that key exists as a file.
     */
    private static boolean isCachedOnDisk(Radio19986 activity, String itemUrl)
    {
        if (activity.audioCacheService == null) return false;
        if (itemUrl == null || itemUrl.length() == 0) return false;
        String filepath = activity.audioCacheService.getCachedPath(itemUrl);
        File file = new File(filepath);
        boolean cached = file.exists();
        return cached;
    }
    /**
     * Fills the dialog fields for a live stream. With no info (null, or the StreamInfo.empty()
     * instance, compared by identity), only the title is set and the status section is hidden.
     */
    private void updateTrackInfoText(AudioItem item, StreamInfo streamInfo)
    {
        String trackStatus;
        if (streamInfo == null || streamInfo == StreamInfo.empty())
        {
            trackInfoTitle = item.title;
            trackStatus = "";
        }
        else
        {
            String line = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0)
            {
                // With a song title, the dialog title becomes the station title, a blank line,
                // then the song. Example: "Station", separator, separator, "Song".
                trackInfoTitle = item.title + line + line + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds a five-line status block: online or offline (any non-zero online counts as
            // online), current and unique listeners, peak, max, and bitrate, joined by the
            // platform line separator.
            trackStatus = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackInfoShoutcast = trackStatus;
        // Artist, album and year are always blanked for streams, so showTrackInfoSection hides
        // those three sections in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * One listener serves both OK and Cancel, so each caller's listener must switch on the button
     * id it receives.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }
    /**
     * The playing flag is forced false unless our playlist is the service's, so playback from
     * another screen shows the play button here. The looked-up views are cached in the fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isOwnPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * True for any non-null uri other than the last failed one. Only the most recent failure is
     * remembered: if A fails and then B fails, A is fetched again.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * First step of the ringtone flow on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from there
     * using the stored pending pair.
     */
    private void requestWriteSettingsPermission(final int permission, final int trackIndex)
    {
        pendingPermission = permission;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app163255"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Reconciles a new playlist with the service before handing it over. If the service's playlist
     * is a different playlist altogether, the method returns and leaves the service untouched.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null) return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            // Playlist.prepare runs before the matches and isSameAs comparisons below.
            Playlist.prepare();
            // The comparison is with the field, which every caller has just set to the argument.
            // If the contents already match, only the player state is copied across.
            if (!svcPlaylist.matches(this.playlist))
            {
                if (!svcPlaylist.isSameAs(playlist)) return;

                int newIndex = svcPlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the service's current
                // item. Otherwise our list is searched by item and then by uri. Example: the item
                // moved from index 3 to 5, so indexOf finds 5.
                if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        newIndex = playlist.indexOf(current);
                        if (newIndex == -1)
                        {
                            newIndex = playlist.indexOfUri(current.uri);
                        }
                    }
                    else
                    {
                        newIndex = -1;
                    }
                }
                // An index not found (-1) or out of range leaves our current index unchanged.
                if (playlist.isValidIndex(newIndex))
                {
                    playlist.setCurrentIndex(newIndex);
                }
            }
            playlist.playerState = audioService.getState();
        }
        // A service with no playlist skips the index work and simply receives ours.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }
    /**
     * Empty or null text is ignored. Otherwise the single reused Toast shows the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Colours the player controls. With -1, the text colour comes from the toolbar_theme style,
     * and primaryColor is left unchanged when no theme resolves. Any other value is used as it is.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else
        {
            this.primaryColor = themeColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // secondaryColor falls back to primaryColor and is replaced by the theme accent when
            // the toolbar theme resolves.
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN tints the icon pixels with the colour and keeps their alpha, so the glyph
            // shapes stay the same.
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(this.primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, and the item
     * is not a live stream. Each failure shows a long toast naming the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    boolean cellularPhone = isCellularPhone();
                    // Notification and alarm sounds are allowed on any device, but a ringtone only
                    // where isCellularPhone is true. Example: a tablet reporting PHONE_TYPE_NONE
                    // with TYPE_RINGTONE gets the wifi toast.
                    if (cellularPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The item, the playlist's asset folder and the type go to
                        // SetRingtoneService, which does the work off this screen.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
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
    /**
     * Looks the time view up lazily, and does nothing if the current layout has no such view.
     */
    private void setTimeText(String timeString)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(timeString);
        }
    }
    /**
     * Sets the current index before handing the playlist to the service, so the service sees the
     * chosen row. The adapter lookup confirms the position exists, and the method stops without a
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The play action comes from the service instance, with the row in TRACK_INDEX and
        // autoplay turned off first.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi write the service's new
        // now-playing text instead of keeping the old one.
        trackTitleView = null;
        // If the service is not bound yet, the same intent is used to bind it, and
        // onServiceConnected redraws the controls when it arrives.
        if (!serviceBound)
        {
            serviceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }
    /**
     * statusText is stored before the view lookup, so the text survives even when the view is
     * missing and can still be saved.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    /**
     * Maps the three RingtoneManager constants to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    private static String getEventName()
    {
        // Lower-casing "Radio" and appending "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Starts a refresh. It registers an empty playlist shell, with the same name, id and modes as
     * the direct build in onCreate, as the manager's current playlist, then asks the manager to
     * fill it from the four resource arrays and save the result.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19986_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio19986/radio_playlist_163255_130378_19986";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio19986_PlaylistManager.setCurrentPlaylist(playlist);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19986_track_files);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19986_track_titles);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19986_track_descriptions);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19986_track_types);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19986_playlist.json");
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshProgress.
        updateRefreshItem();
    }
    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the listIndex saved by savePlaybackState, defaulting to row 0.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this
                    , this, this, playlist, R.layout.audio_list_row_radio19986));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        // Autoplay is considered only once both playlist and service exist. Otherwise the flags
        // stay set for onServiceConnected to use.
        if (playlist == null || audioService == null) return;

        boolean samePlaylist;
        if (autoPlayTrack >= 0)
        {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on another playlist. Paused on our own playlist keeps the paused track.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (playOnLoad)
        {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
        }
        else
        {
            // With no autoplay request, the method returns before playOnLoad is touched.
            return;
        }
        playOnLoad = false;
    }
    private SharedPreferences getAudioPreferences()
    {
        // Uses a fixed preferences name rather than getPreferences, so the shuffle and repeat
        // modes live outside this activity's own preferences file.
        return getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Returns our playlist's mode if we have a playlist, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    private void savePlaybackState()
    {
        if (layoutManager == null) return;
        // The first fully visible row is the scroll anchor. When no row is fully visible (-1), 0
        // is stored.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", position);
                if (playlist != null)
                {
                    // The player state and current index are written only when a playlist exists.
                    // commit writes synchronously, before onPause returns.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }
    /**
     * Checks that our playlist is the one loaded in the service. Receivers, control updates and
     * the prev and next buttons use it to ignore playback belonging to another playlist.
     */
    private boolean isOwnPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on. Earlier systems need no runtime grant,
        // so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private boolean isCellularPhone()
    {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reports a phone radio. A missing telephony service also counts as true, and only
        // PHONE_TYPE_NONE gives false.
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Shows the refresh progress now if the menu item exists. Otherwise it records progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem() {
        boolean startProgress = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }
    /**
     * Collapses the progress view if shown and always clears the pending request, so a later menu
     * creation does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    /**
     * Does nothing unless our playlist is the service's.
     */
    private void refreshPlaybackUi()
    {
        if (audioService == null || !isOwnPlaylistActive()) return;
        if (audioService.hasTrack())
        {
            // The title is written only when the cached title view was cleared (by playTrack or
            // onStop), so text set by broadcasts is not overwritten on every refresh.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeView != null)
            {
                // Removing before posting keeps a single progress loop, even when this runs after
                // a play, a bind and a state broadcast in quick succession.
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, and the manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylistFile()
    {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.action.SAVE", null, this, Radio19986_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio19986_playlist.json");
        Radio19986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }
    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    /**
     * Stops the blinker and forces the time view back to visible, so a stop never leaves the time
     * hidden. Nothing happens if the time view was never found.
     */
    private void resetBlinker()
    {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Looks the seek bar up lazily, sets it to 0 and shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * A null or empty value hides the heading, the divider line and the text together. Any view
     * that is missing from the layout is skipped.
     */
    private void showTrackInfoSection(View heading, View line, TextView text, String value)
    {
        if (value != null && value.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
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
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app163255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist, and
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean samePlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or holds one with our identity. Only then is the service moved to the new
                // instance below.
                samePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old playlist before the swap, so the user's
                // choice carries over, while repeat always restarts OFF.
                shuffleMode = getPlaybackOrder();
                loadedPlaylist = Radio19986_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs first so the new list keeps the service's current index
                    // before the adapter redraws it.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a load, our paused playlist resumes blinking just as it does after a
                    // bind.
                    if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinker();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                samePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackOrder();
                loadedPlaylist = Radio19986_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress even when the manager had no playlist to return.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors AudioService broadcasts onto the controls. Every action is ignored unless our
     * playlist is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isOwnPlaylistActive()) return;

            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // stateName must name a PlaybackState constant, since valueOf throws for null or
                // for unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // Stopped blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button at once, with the
                    // time reset, before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused starts the blinking time. Playing stops it and restarts the position
                    // loop through refreshPlaybackUi.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes straight from the broadcast and defaults to 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Real text that arrives while the
                // service is stopped blanks the title instead, unless the placeholder is already
                // showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored. A valid tap plays the row and logs a Play event.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio19986");
    }
    /**
     * Each entry carries the action in its group id and the row in its item id, and
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, matching the check setAsRingtone makes
        // later.
        if (ringtoneEnabled && isCellularPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the service's playback state. It returns a Boolean telling whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio19986 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // onDisk below is true only when hasNetwork is true. With it false, downloaded
                // entries are marked not downloaded, and DOWNLOADED entries are reset to NONE.
                boolean hasNetwork = NetworkState.isWifi();
                boolean hasConnection = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used, and
                    // sameItem only matters together with samePlaylist.
                    AudioItem svcItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends the pass
                    // between items.
                    for (int index = 0; index < length && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean sameItem = item.matches(svcItem);
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // The downloaded flag is set but the file is gone, so the flag is
                            // cleared.
                            if (cacheItem.downloaded)
                            {
                                boolean onDisk = hasNetwork && Radio19986.isCachedOnDisk(activity, cacheItem.fileName);
                                if (!onDisk)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean onDisk = hasNetwork && Radio19986.isCachedOnDisk(activity, cacheItem.fileName);
                                if (onDisk)
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are sent to the download queue again when downloads
                            // are allowed, but only for downloadable items that are not live
                            // streams.
                            if (hasConnection && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Entries still marked PLAYING or STREAMING but no longer the
                                // service's current track are set to STOPPED.
                                if (!samePlaylist || !sameItem)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused. A stopped service leaves the record as it is.
                        if (samePlaylist && sameItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState state = activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(uri, state);
                                cacheUpdated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setStatus(uri, state);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    int length = activity.playlist.size();
                    for (int index = 0; index < length && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean onDisk = hasNetwork && Radio19986.isCachedOnDisk(activity, cacheItem.fileName);
                                if (onDisk)
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                                cacheUpdated = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean onDisk = hasNetwork && Radio19986.isCachedOnDisk(activity, cacheItem.fileName);
                                if (onDisk)
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            return cacheUpdated;
        }

    @Override
    protected final void onPostExecute(Object object)
        {
            Boolean updated = (Boolean) object;
            // The list is redrawn only if the task was not cancelled, something changed, and the
            // RecyclerView still exists.
            if (isCancelled() || !updated || activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio19986_activity_title);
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
        // The parent screen candidates come from the activity_000_classes string array.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request code 50 comes back from the write-settings screen. If the grant was given and a
     * request is pending, it continues to the storage step. Otherwise the request is dropped.
     * super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermission != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingPermission, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Routes the control buttons. Play, pause and stop need a bound service. Prev and next go to
     * the service only for our own playlist, and otherwise just move the local index.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes the playlist's current index, or row 0 without a playlist, and
                // sends player type 3 with it.
                intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio19986");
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
            if (isOwnPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without the service on our playlist, only the playlist's current index moves and
                // the rows are redrawn. No audio starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            if (isOwnPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaybackOrder's
            // current value.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
            // starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index, and -1 (an entry not added with a row) goes to super. The
        // group id then selects the action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Group 6 stores the item and opens progress dialog 3, and onPrepareDialog
                        // starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // Each ringtone-type group checks write-settings access first. Without it the
                    // settings screen is requested. With it the storage-permission step runs.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            // The app-name fallback runs only when buildNowPlayingText returns an
                            // empty string.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                return true;
            // Stop (group 17) and pause (group 16) act only when the row is the current track of
            // the service's playlist, which is also ours.
            case 17:
                if (audioService != null && this.playlist != null)
                {
                    boolean playlistOK = this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);
                    if (playlistOK)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 16:
                if (audioService != null && this.playlist != null)
                {
                    boolean playlistOK = this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);
                    if (playlistOK)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Groups 15 and 14 both play the row, like a tap, and log a Play event.
            case 15:
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio19986");
                return true;
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Group 12 queues a download only for downloadable non-live items. It goes
                        // through the bound cache service, or else through a DOWNLOAD intent with
                        // autoplay off.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Group 11 downloads and then plays. Fresh request codes from
                            // IdGenerator keep the play PendingIntent and the load PendingIntent
                            // from matching each other or an earlier one, so they are not reused.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_MANAGER_PREFIX", Radio19986_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads the saved
                            // playlist JSON, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Radio19986_PlaylistManager.createLoadIntent(this, "Radio19986_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pndgIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pndgIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download runs with the
                                    // play PendingIntent attached. Otherwise the same request goes
                                    // through a DOWNLOAD intent with autoplay on.
                                    audioCacheService.download(audioItem.uri, false, true, pndgIntent);
                                }
                                else
                                {
                                    Intent svcIntent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY_INTENT", pndgIntent);
                                    startService(svcIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio19986");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Group 13 cancels a download only through a bound cache service. There is no
                // intent fallback.
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 18:
                if (audioService != null && this.playlist != null)
                {
                    boolean shouldUpdate = false;
                    // Group 18 sets the row's stored progress to 0. If the row is the service's
                    // current track, the player is also reset. The list redraws only if something
                    // was done.
                    boolean playlistOK = this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex);
                    if (playlistOK)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        shouldUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Group 19 deletes the cached file, through the bound service or through a DELETE
                // intent.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved fields, reads the autoplay extra, and decides where the
     * playlist comes from: loaded through the manager, built directly, or awaited from a manager
     * already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio19986_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout rather than
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppNameResolver.resolveId(this);
        }
        // true while a track info dialog is being restored
        boolean restoringTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState. A pending item also
        // counts as restoring track info.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreation does not restart a track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file. Otherwise the playlist is built from the resource arrays and shown at once.
        if (!Radio19986_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19986_track_types, R.array.Radio19986_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Example: rotated while dialog 2 is open, so showingTrackInfo is true and maxAge
                // is 0. Otherwise a saved file up to 86400000 ms (24 hours) old is accepted.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio19986/radio_playlist_163255_130378_19986";
                builder = builder.fromResources(this, R.array.Radio19986_track_files, R.array.Radio19986_track_titles, R.array.Radio19986_track_descriptions, R.array.Radio19986_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // If the manager is still busy, its broadcast delivers the playlist. Expandability is
            // recomputed only on a fresh start, since saved state supplies it otherwise.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19986_track_types, R.array.Radio19986_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the refresh progress again if an expansion is still running.
            if (Radio19986_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Builds dialog 2, the track info view whose OK and cancel both clear showingTrackInfo, and
     * dialog 3, an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, onClick);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(onCancel);
                return builder.create();
            }
            case 3:
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling dialog 3 stops the fetch and removes the dialog instead of
                        // dismissing it, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
            default:
                break;
        }

        return super.onCreateDialog(dialogId);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction)
        {
            // The item is pinned to the action bar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a progress request that
        // arrived before the menu existed is replayed now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's three-argument overload, passing true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running info fetch so its callback cannot show dialogs on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.share:
                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by a shareable uri. Without a service track it uses the
                // playlist's current item, and finally the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item1);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist. Without one they are passed to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // the base class gets the item as well
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // Like shuffle-on, this updates the mode and still lets the base class handle the
                // item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView returns to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio19986");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                // Scrolls the service's current row to the top of the list, offset 0, but only for
                // our own playlist.
                if (isOwnPlaylistActive() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * onPrepareDialog runs each time a dialog is shown. For dialog 2 it fills the sections from
     * the fields. For dialog 3 it starts one fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading)
                            , trackInfoView.findViewById(R.id.artist_line)
                            , (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                    showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading)
                            , trackInfoView.findViewById(R.id.album_line)
                            , (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                    showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading)
                            , trackInfoView.findViewById(R.id.year_line)
                            , (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                    showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading)
                            , trackInfoView.findViewById(R.id.shoutcast_line)
                            , (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading)
                            , trackInfoView.findViewById(R.id.description_line)
                            , descriptionText, trackInfoDescription);
                    // The scroll is restored only when a description is shown. It is posted so it
                    // runs after the dialog has laid out its content.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null)
                    {
                        // restore the scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String html = item.uri;
                        // A live stream is queried through StreamInfoTask unless its uri was the
                        // last failure, in which case the dialog opens at once with empty info.
                        if (isNewHtml(html))
                        {
                            pendingItem = item;
                            StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener()
                            {
                                @Override
                                public final void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String html, int errorCode)
                                {
                                    // The failed URL is remembered so the next request for it
                                    // skips the network fetch. The dialog still opens through
                                    // onStreamInfo, showing only title and description.
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(html);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // For files, metadata arrives through this listener. Success posts filling
                        // the fields and opening dialog 2, and failure posts only the progress
                        // dialog's removal.
                        MetadataListener callback = new MetadataListener()
                        {
                            @Override
                            public final void onMetadata(TrackMetadata metadata)
                            {
                                // Null metadata: the tags could not be read.
                                if (metadata == null)
                                {
                                    onFailure(null);
                                    return;
                                }
                                onSuccess(metadata.album, metadata.artist, metadata.year);
                            }

                            public final void onSuccess(final String album, final String artist, final String year)
                            {
                                // Cleared before posting, so a save that happens in between does
                                // not record a request that has already finished.
                                pendingItem = null;
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public final void onFailure(Exception e)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "a" and uri "x.mp3" give "a/x.mp3". Other uris go to
                        // RemoteInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item the progress dialog is removed right away and an
                    // error event is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 match the ringtone type codes. On a grant, setAsRingtone runs with the
     * stored track. The pending fields are cleared for every request code, including other codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, following the manager's last status:
        // EXPANDED expands again, SAVED loads with a 24-hour max age, and any other status does
        // nothing.
        if (!playlistExpandable) return;

        AdManager.refresh();
        PlaylistStatus status = Radio19986_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
        // Set whenever the system asks for a non-configuration instance, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate. pendingItem must be Serializable to be
        // stored.
        if (pendingItem != null)
        {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live dialog view, so the restored dialog
                // returns to where the user was.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the service with a START intent unless a bind exists or is in flight, and registers
     * each receiver only if it is not already registered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the broadcasts being matched must carry
            // that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio19986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This does nothing until the service is connected. onServiceConnected repeats it once the
        // bind completes.
        refreshPlaybackUi();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio19986_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed bind is undone here, and both flags are reset so onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again and re-read the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        if (timeView != null)
        {
            // Stops the progress loop and the blinker, and collapses any refresh progress so
            // nothing keeps posting while stopped.
            timeView.removeCallbacks(progressUpdater);
        }
        resetBlinker();
        hideRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tertiaryColor)
    {
        // A swatch primary colour of -1 leaves the control background as it is. The tertiary
        // colour always goes to applyThemeColors, where -1 means use the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(tertiaryColor);
    }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView()
    {
        // The base class calls this to set the screen's layout, audio_main.
        setContentView(R.layout.audio_main);
    }
}
