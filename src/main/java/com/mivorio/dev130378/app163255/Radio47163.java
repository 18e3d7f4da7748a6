/*
 * Shows one station playlist as a list and drives playback of it through a bound AudioService. It
 * sends play, pause, stop, previous and next as service intents and mirrors the service's state
 * through AudioServiceReceiver and a once-a-second progress runnable. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by the Radio47163_PlaylistManager
 * service, whose results arrive through PlaylistManagerReceiver. Track info runs in two dialogs:
 * preparing dialog 3 starts a background lookup, and the lookup's callbacks fill the trackInfo
 * fields and show dialog 2. Binding and receivers are set up in onStart and torn down in onStop,
 * and UI state survives recreation through the instance bundle and two preference stores.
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

public class Radio47163 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The one file name sent with every LOAD, EXPAND and SAVE request, so that all three act on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio47163_playlist.json";
    /**
     * A named preference store for the shuffle and repeat mode names. It is separate from
     * getPreferences, which savePosition and refreshList use for scroll position and player state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app163255.AudioActivity";
    /**
     * The reason used when Next moves only the screen's own playlist cursor, because no playback
     * is running on it.
     */
    private static final Playlist.AdvanceReason DEFAULT_ADVANCE_MODE = Playlist.AdvanceReason.MANUAL;

    private static boolean enabled = true;
    private static LayoutStyler styleHelper = new LayoutStyler();

    /**
     * -1 means not resolved yet; onCreate fills it once from AppNameResolver.resolveId.
     */
    int actionBarStyle = -1;
    /**
     * Can be replaced by the service's own object in AudioServiceConnection, or by the manager's
     * in PlaylistManagerReceiver. Code should read this field each time rather than keep a
     * reference to the playlist.
     */
    Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused, so fast taps on shuffle or repeat replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * serviceBound becomes true in AudioServiceConnection. serviceBinding is set when bindService
     * is called, and onStart checks both so that it binds only once.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean cacheBound;
    private Radio47163$AudioServiceReceiver audioReceiver;
    private Radio47163$SetRingtoneReceiver ringtoneReceiver;
    private Radio47163$PlaylistManagerReceiver playlistReceiver;

    /**
     * Package-private so the receivers can update them. Both are looked up lazily, and onStop
     * clears seekBar so that the view is found again on the next use.
     */
    TextView timeText;
    SeekBar seekBar;
    private TextView titleText;
    private ImageButton playButton, pauseButton, stopButton;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * These switches decide which context-menu entries are offered and acted on. shareMenuEnabled
     * false removes the action-bar share item.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = false;

    boolean unusedFlag = false;

    /**
     * Created with the activity, so the runnables posted to it run on the same thread as the rest
     * of the UI code.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Started while the service is paused on this playlist, so the time blinks through
     * FrostingCallback. Every other playback state stops it and makes the time visible again.
     */
    BlinkTimer frostingHelper = new BlinkTimer(new FrostingCallback(this));

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service and do nothing without one.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first, so that the TRACK_INDEX sent next
                    // refers to it. The value 3 is used for playerType and the PLAYER_TYPE extra
                    // everywhere on this screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent as the track, or 0 when there is no
                    // playlist.
                    i.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(i);
                    Analytics.trackEvent("Radio", "Play", "Radio47163");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {

                // When the service plays this playlist, Previous goes through the service so
                // playback moves. Otherwise only the local cursor moves and the list is redrawn to
                // show it.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(DEFAULT_ADVANCE_MODE);
                        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle_box) {

                // The indicator toggles between two modes. Any mode other than SEQUENTIAL turns
                // into SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat_box) {

                final Playlist.RepeatMode newRepeatMode;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A null playlist or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the list position, as written by
     * onCreateContextMenu. Adding listOffset turns that position into a playlist index, so
     * position 4 with an offset of 0 acts on index 4.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean result = false;

        final int index = item.getItemId();
        if (index != -1) {
            final int realIndex = listOffset + index;
            result = true;
            switch (item.getGroupId()) {
            case 1: // Ringtone

                // Each switch is checked again when the item is selected, not only when the menu
                // was built.
                if (ringtoneEnabled) {
                    setAsSound(realIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification

                if (notificationEnabled) {
                    setAsSound(realIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm

                if (alarmEnabled) {
                    setAsSound(realIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share

                if (shareContextEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        final AudioItem i = playlist.getItem(realIndex);

                        if (i != null) {
                            // buildNowPlayingText wraps the title, details and shareable URI in
                            // the listening_to string. The app-name text is used only if that
                            // result is empty.
                            String nowPlaying = buildNowPlayingText(i);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                        R.string.listening_to,
                                        AppNameResolver.getAppName(this, actionBarStyle));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast
                                .makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            case 6: // Track Info
            {

                if (playlist != null) {

                    final AudioItem item2 = playlist.getItem(realIndex);

                    if (item2 != null) {

                        final PlayerType type = item2.type;
                        final boolean isLiveStream = type.isLiveStream();

                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the lookup.
                        pendingItem = item2;

                        showDialog(3);
                    }

                }
            }

                break;
            case 11: // Download

                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(realIndex);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise an intent starts AudioCacheService with the URI
                    // and AUTOPLAY true.
                    if (item2 != null && item2.isDownloadable()) {
                        final PlayerType type = item2.type;
                        if (!type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, null);
                            } else {
                                Intent i1 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                i1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item2.uri);
                                i1.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                startService(i1);
                            }
                            Analytics.trackEvent("Radio", "Play",
                                    "Radio47163");
                        }
                    }
                }
                break;
            // The same download as group 11, but the fallback intent asks for no autoplay and no
            // analytics event is logged.
            case 12: // Download

                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(realIndex);
                    if (item2 != null && item2.isDownloadable()) {
                        final PlayerType type = item2.type;
                        if (!type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false, null);
                            } else {
                                Intent i1 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                i1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item2.uri);
                                i1.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                                startService(i1);
                            }
                        }
                    }
                }
                break;
            case 13: // Remove from cache

                // Removal here needs a bound cache service. Group 19 also works unbound, by
                // sending a DELETE intent instead.
                if (playlist != null && cacheService != null) {
                    final AudioItem item2 = playlist.getItem(realIndex);
                    if (item2 != null) {
                        cacheService.deleteCachedFile(item2.uri);
                    }
                }
                break;
            case 14: // Play

                playTrack(realIndex);
                Analytics.trackEvent("Radio", "Play",
                        "Radio47163");
                break;

            case 15: // Play
                playTrack(realIndex);

                Analytics.trackEvent("Radio", "Play",
                        "Radio47163");
                break;

            case 16: // Pause

                // Pause acts only when the service plays this playlist and the chosen row is its
                // current track. A pause on any other row does nothing.
                if (audioService != null && playlist != null) {
                    final boolean isThisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isThisItemInFocus = isThisPlaylistPlaying && playlist.isCurrentIndex(realIndex);
                    if (isThisPlaylistPlaying && isThisItemInFocus) {
                        audioService.playerType = 3;
                        // Autoplay is switched off before the pause intent, so the service is not
                        // left set to start the next track.
                        audioService.setAutoPlay(false);
                        Intent i1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i1);
                    }
                }
                break;
            case 17: // Stop

                if (audioService != null && playlist != null) {
                    final boolean isThisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isThisItemInFocus = isThisPlaylistPlaying && playlist.isCurrentIndex(realIndex);

                    if (isThisPlaylistPlaying && isThisItemInFocus) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i2);
                    }
                }
                break;
            case 18: // Reset

                // On the playing row, the player is reset and the track's cached progress set to
                // 0. On any other row only the cached progress is cleared, and that needs a bound
                // cache. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisItemInFocus = isThisPlaylistPlaying && playlist.isCurrentIndex(realIndex);
                    boolean isRelevantChange = isThisPlaylistPlaying && isThisItemInFocus;

                    if (isRelevantChange) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(realIndex), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(realIndex), 0);
                        isRelevantChange = true;
                    } else {
                        isRelevantChange = false;
                    }

                    if (isRelevantChange) {
                        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete From Cache

                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(realIndex);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent i1 = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            i1.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item2.uri);
                            startService(i1);
                        }
                    }
                }

                break;
            default:
                result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls, action bar and list, and restores the track info and refresh state from
     * the bundle. It then starts or reuses the playlist: loaded through the manager, or built
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated layout's root. If it returns nothing, the stub is
            // hidden so that no empty control area stays.
            final View mainView = stub.inflate();

            if (mainView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) mainView.findViewById(R.id.track_title);

                if (title != null) {
                    try {
                        title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }

            }
        }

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

        Analytics.init(this);

        // -1 marks the style as unresolved, so it is resolved only once.
        if (actionBarStyle == -1) {
            actionBarStyle = AppNameResolver.resolveId(this);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setup(ab, false,
                    styleHelper.getStyle(this, "list"));
            ActionBarHelper.applyTheme(this, ab, actionBarStyle);
        }

        final ListView lv = getListView();
        registerForContextMenu(lv);

        View frostingBg = findViewById(R.id.background_frosting);
        if (frostingBg != null) {
            // An ARGB color with alpha 0x7f, so the dark gray background is about half
            // transparent.
            frostingBg.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(EXTRA_LAST_BAD7);

            pendingItem = (AudioItem) savedInstanceState.getSerializable(EXTRA_GETTING_TRACK_INFO);
            // A lookup was in progress (a saved pendingItem) or the info dialog was open. Either
            // case changes the max age used for loading below.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown again at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(EXTRA_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState
                    .getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // refreshList starts playback only while syncPending is true, so clearing it here stops an
        // auto-start on creation.
        syncPending = false;

        // If the manager is not already loading, the playlist is either expandable and loaded from
        // the manager's file, or built synchronously from the four resource arrays.
        if (!Radio47163_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio47163_track_types,
                    R.array.Radio47163_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is in milliseconds. It is 0 while track info is pending or showing,
                // and HOURS_IN_DAY (86,400,000 ms) otherwise.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : HOURS_IN_DAY);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio47163/radio_playlist_163255_130378_47163";
                builder.fromResources(this, R.array.Radio47163_track_files, R.array.Radio47163_track_titles, R.array.Radio47163_track_descriptions, R.array.Radio47163_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, and expandPlaylist uses the same name and id, so that
                // both builds produce the same playlist.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList(lv);
            }
        } else {
            // A load is already running. On a fresh start the expandable flags are worked out
            // again; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio47163_track_types,
                        R.array.Radio47163_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running gets its spinner back, or the spinner is deferred
            // until the menu exists.
            if (Radio47163_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentLayout));

        SetupHelper.setup(this);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", followed by " " and the URI when the item is shareable. An empty title
     * uses the URI alone with no details. The result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String alt = item.uri;
                if (alt != null && alt.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Each entry's group is the action and its item id is the list position, which
     * onContextItemSelected adds to listOffset. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int realIndex = listOffset + info1.position;

        if (playlist != null && playlist.isValidIndex(realIndex)) {

            final AudioItem item = playlist.getItem(realIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, info1.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony. setAsSound refuses a ringtone on such
            // devices as well.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info1.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info1.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info1.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, info1.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, dialog 2 shows track info, and dialog 3 is the
     * indeterminate wait during a lookup. trackInfoView is kept so that onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
        case 0:

            dialog = DialogFactory.createDialog(this);

            break;
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new OkListener(this))
                    .setOnCancelListener(new CancelListener(this)).create();
        }
            break;
        case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            dialog = progressDialog;
            // Cancelling the wait cancels the running lookup through ProgressCancelListener2.
            progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
        }

            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share provider receives an intent built when the menu is created. The refresh item is
     * kept only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        final MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item1 = menu.findItem(R.id.share);
            if (item1 != null) {
                ShareActionProvider sap = (ShareActionProvider) item1.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    sap.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateMenu(mi, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (progressWhenReady) is shown now that
            // refreshItem is known.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track info lookup and drops the service and image references. Unbinding
     * is left to onStop.
     */
    @Override
    protected void onDestroy() {
        AdManager.onDestroy(this);

        super.onDestroy();

        AudioService as = audioService;

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (coverImage != null) {
            coverImage.setImageDrawable(null);
            coverImage.setBackgroundDrawable(null);
            coverImage = null;
        }
    }

    /**
     * A tap plays the tapped row. A negative position is skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int realPosition = listOffset + position;
        if (realPosition >= 0) {
            playTrack(realPosition);
            Analytics.trackEvent("Radio", "Play",
                    "Radio47163");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items that leave result false, such as the shuffle items, are still passed on to
     * ActionBarHelper and super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            result = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so that refreshList restores it once the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();

            Analytics.trackEvent("Radio",
                    "Refresh", "Radio47163");
            Analytics
                    .logEvent("Radio",
                            "Refresh", null);

            result = true;
            break;
        case R.id.share:

            startActivity(buildShareIntent());

            result = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService as = audioService;
                // The list scrolls to the service's current index only when the service plays this
                // playlist and has a track. Otherwise the no-current-track toast shows.
                if (isPlayingThisPlaylist() && as.hasTrack()) {
                    getListView().setSelection(as.getPlaylist().getCurrentIndex());
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        default:
        }
        return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state to the activity preferences, and clears
     * retainingInstance, which onRetainNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        AdManager.onPause(this);

        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each part (heading, line, text) shows only
     * when its value is non-empty. Preparing dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while the dialog is meant to be showing, which the info
            // callbacks and restored state set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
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
                        final ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so that the scroll runs after layout. It restores
                            // trackInfoScrollY, which is 0 for a new dialog and the saved offset
                            // after recreation.
                            sv.post(new ScrollRunnable2(this, sv));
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
        } else if (id == 3) {

            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBad7Html, recorded by MetadataCallback for error codes -1
                    // and -3, is not requested again. The dialog opens at once with empty stream
                    // info.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataCallback callback = new MetadataCallback(this, item);
                        StreamInfoTask t = new StreamInfoTask(callback);

                        pendingTask = t;

                        t.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }

                } else {
                    pendingItem = item;

                    InfoCallback callback = new InfoCallback(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask t = new AssetInfoTask(callback);
                        pendingTask = t;

                        try {

                            String path = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // An asset path gets the playlist folder as a prefix. Folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3".
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException for a missing asset. The catch clears the
                            // pending lookup and posts ErrorPoster, which shows the playlist's own
                            // title and description.
                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            t.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ErrorPoster(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask t = new RemoteInfoTask(callback);
                        pendingTask = t;

                        t.execute(item.uri);
                    }

                }
            } else {
                // Without an item there is nothing to look up, so only the wait dialog is removed,
                // through the handler.
                if (handler != null) {
                    handler.post(new NullItemPoster(this));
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

    /**
     * Runs for expandable playlists only. EXPANDED status expands again and SAVED status loads
     * with a one-day max age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio47163_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(HOURS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list once and then clears it.
        listState = savedInstanceState.getParcelable(EXTRA_LIST_STATE);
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

        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        retainingInstance = true;

        Object o = super.onRetainNonConfigurationInstance();

        return o;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable(EXTRA_LIST_STATE, listState);
        final AudioItem item2 = pendingItem;
        if (item2 != null) {
            savedInstanceState.putSerializable(EXTRA_GETTING_TRACK_INFO, item2);
        }
        savedInstanceState.putString(EXTRA_LAST_BAD7, lastBad7Html);

        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The info dialog's scroll offset is saved only while it is showing, for ScrollRunnable2
        // to restore.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);

        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, and registers each receiver
     * once. The null checks match onStop, which unregisters each receiver and nulls it.
     */
    @Override
    protected void onStart() {

        super.onStart();

        AdManager.onStart(this);

        final ActionBar ab = getSupportActionBar();
        ActionBarHelper.applyTheme(this, ab, actionBarStyle);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

            // Binding is asynchronous. AudioServiceConnection sets audioService later, so the
            // updateNowPlaying call below does nothing until then.
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio47163$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio47163$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio47163$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();

        Analytics.startSession(this, "Radio");

    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then unbinds,
     * unregisters the receivers, and stops the progress updater and the blink with the time left
     * visible.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Radio47163_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
            frostingHelper.stop();
            timeText.setVisibility(View.VISIBLE);
        }

        // Cleared so that the next updateNowPlaying or receiver call looks up the views again and,
        // with titleText null, reloads the title.
        titleText = null;
        seekBar = null;

        hideRefreshProgress();

        AdManager.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream. A ringtone also needs telephony. Only then
     * does SetRingtoneService receive the item, folder and type, and SetRingtoneReceiver listens
     * for its result.
     */
    private void setAsSound(int index, int type) {

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.action.LOAD", null,
                this, Radio47163_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    void refreshList(ListView lv) {
        if (lv != null) {
            // The adapter is created the first time and otherwise given the new playlist, so the
            // list view keeps its adapter.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio47163);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The same preferences savePosition writes.
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                // Scroll is restored from what savePosition stored. With nothing stored, both
                // values default to 0, the top of the list.
                final int index = settings.getInt(KEY_INDEX, 0);
                final int top = settings.getInt(KEY_TOP, 0);
                getListView().setSelectionFromTop(index, top);

            }

            // While syncPending is set, track 0 plays when the service is in autoplay, or when it
            // is stopped on another playlist. The flag is then cleared so this happens once.
            if (syncPending && playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean isThisPlaylistPlaying = playlist
                        .isSameAs(currentPlaylist);
                if (audioService.isAutoPlay()) {
                    playTrack(0);
                } else if (audioService.isStopped() && !isThisPlaylistPlaying) {
                    playTrack(0);
                }

                syncPending = false;
            }
        }
    }

    /**
     * Clears the pending lookup and posts TrackInfoPoster, so the dialog switch runs from the
     * handler's queue after this callback returns.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo shoutcastInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new TrackInfoPoster(this, item, shoutcastInfo));
        }
    }

    /**
     * With stream info, song title "Tune" and item title "Station" give a title of "Station", two
     * line separators, then "Tune". The stream field lists the online state, current and unique
     * listeners, peak, maximum and bitrate, one line each. Artist, album and year are always
     * emptied.
     */
    void applyTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache's
     * path for it.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Gives the service newPlaylist while keeping its playback position. If the service's playlist
     * does not match the screen's, the service keeps it unless it is the same playlist as
     * newPlaylist. In that case the current index carries over: the service's index is used if it
     * still holds its current item; otherwise that item is found in newPlaylist by value, then by
     * URI.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service holds a copy of the item, so look it up by value, then by URI
                        final AudioItem itemInService = audioService.getCurrentItem();
                        if (itemInService != null) {
                            index = newPlaylist.indexOf(itemInService);
                            // Matching by URI catches an item whose other fields changed. If the
                            // service has a track at index 3 and newPlaylist holds the same URI at
                            // 5, the index becomes 5.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(itemInService.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so savePosition stores the
                // real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the order on both the screen's and the service's playlist and saves the constant's
     * name. Menu callers pass null, so they change the mode without a toast.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode order, final String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        final Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = order;
        }

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            // The service's setRepeatMode is used rather than a field write, so the running player
            // learns the mode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * False for a null URL or for the URL last recorded as lacking a status page.
     */
    private boolean isNewHtml(String url) {
        if ((url != null) && !url.equals(lastBad7Html)) {
            return true;
        }
        return false;
    }

    /**
     * The getListAdapter call below requires the list adapter to exist already. Setting titleText
     * to null makes updateNowPlaying reload the title from the service.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                startService(i);

                titleText = null;

                // When not bound yet, the same play intent is used to bind. The connection
                // callback then calls updateNowPlaying.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void showToast(final String message) {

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
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String r = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            r = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            r = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            r = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return r;
    }

    void setTimeText(String timeText2) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(timeText2);
        }
    }

    /**
     * statusText records the title. It is saved in the bundle and compared with the no-track text
     * by the receivers.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Gives the manager an empty playlist with the same name, id and modes as the resource-built
     * one. It sends the four resource arrays with a request to save afterwards and shows the
     * spinner. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio47163_PlaylistManager.class);
        final Playlist pl;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio47163/radio_playlist_163255_130378_47163";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        pl = builder.build();

        if (pl != null) {
            Radio47163_PlaylistManager.setCurrentPlaylist(pl);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio47163_track_files);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio47163_track_titles);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio47163_track_descriptions);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio47163_track_types);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(i);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            final ListView lv = getListView();
            refreshList(lv);
        }
    }

    /**
     * The order comes from the screen's playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        }

        return result;
    }

    /*
     * Remembers the list scroll position and the playlist state in the
     * activity's preferences.
     */
    private void savePosition() {
        // The first visible row and its top offset are stored. With row 7 first and 12 px scrolled
        // above the top, the values are 7 and -12, which setSelectionFromTop replays.
        final int currentListIndex = getListView().getFirstVisiblePosition();
        View childView_TOP = getListView().getChildAt(0);
        final int top = (childView_TOP == null) ? 0 : childView_TOP.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(KEY_INDEX, currentListIndex);
                editor.putInt(KEY_TOP, top);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The guard used across the screen: true only with a bound service whose playlist is the same
     * playlist as this screen's.
     */
    boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager, telephony is
     * assumed present.
     */
    private boolean hasTelephony() {
        boolean result = true;

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int t = tm.getPhoneType();
            result = t != 0;
        }
        return result;
    }

    /**
     * Uses the service's now-playing text unless it is empty or the no-track string, and adds the
     * URI of a shareable current item. Without a service track it falls back to the playlist's
     * current item, and the app-name text is last.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
            final String s1 = audioService.getNowPlayingText();
            if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, s1);
            }

            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isShareable()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }
                nowPlaying = nowPlaying + item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            final AudioItem item = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(item);
        }

        if (nowPlaying.length() == 0) {
            nowPlaying = getString(
                    R.string.listening_to, AppNameResolver.getAppName(this, actionBarStyle));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return shareIntent;
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // Picked up when the action bar menu is created
            progressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when titleText is
     * null, and a position of -1 shows 0:00.
     */
    void updateNowPlaying() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (timeText != null) {
                    // A pending update is removed before reposting, so only one update is ever
                    // queued. While playing, ProgressUpdater calls back here every 1000 ms, and
                    // the loop stops once the service is no longer playing.
                    timeText.removeCallbacks(progressUpdater);
                }
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }

    }

    void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.action.SAVE", null,
                this, Radio47163_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager reads the playlist from its static current value, so it must be set before
        // the SAVE intent starts.
        Radio47163_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    @Override
    protected void onUserLeaveHint() {

        final AudioService as = audioService;

    }

    /**
     * The pause button shows only when playback is on and the service plays this playlist.
     * Otherwise play shows, so exactly one of the two is visible when both views exist.
     */
    void updatePlayButtons(final boolean play) {

        final boolean showPause = play && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            final int visibility = showPause ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            final int visibility = showPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private static final String EXTRA_LIST_STATE = "listState";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD7 = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_INDEX = "listIndex";
    private static final String KEY_TOP = "listTop";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private static final long MILLISECS_IN_HOUR = 1000 * 60 * 60;

    /**
     * Despite the name, the value is one day in milliseconds, 24 × 3,600,000 = 86,400,000. It is
     * used as the playlist max age.
     */
    private static final long HOURS_IN_DAY = 24 * MILLISECS_IN_HOUR;

    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * The action bar refresh item. It is null before the menu is created and when no refresh
     * action is needed.
     */
    private MenuItem refreshItem;

    private boolean progressWhenReady;

    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Added to each list position to get the playlist index, in the context menu and on item taps.
     */
    private int listOffset;

    private Parcelable listState;
    private boolean retainingInstance;

    boolean syncPending;

    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    private PendingTask infoTask;

    PendingTask playlistRequest;

    /**
     * The item and task of the running track info lookup. Completion, cancellation or failure
     * clears both.
     */
    AudioItem pendingItem;
    TrackInfoTask2 pendingTask;

    /**
     * volatile because MetadataCallback.onError may run off the UI thread while isNewHtml reads it
     * there.
     */
    volatile String lastBad7Html;
    String statusText;

    private ImageView coverImage;

    /**
     * Takes the bound AudioService. A service that already plays this station's playlist keeps
     * its copy, which the list then shows; a service without a playlist is handed this one.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Radio47163 activity;

        AudioServiceConnection(Radio47163 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get() can return null. serviceBound is still set, and nothing else happens until a
            // service is available.
            activity.audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            activity.serviceBound = true;
            if (activity.audioService == null) {
                return;
            }
            if (activity.playlist != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                // A service playlist that is missing or empty is replaced with this one. The same
                // playlist is adopted, adapter included, so the list and the service share one
                // object. A different playlist is left playing as it is.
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
            // Reconnecting to a paused service restarts the blink, as the Paused broadcast would.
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
    static class CacheServiceConnection implements ServiceConnection {
        private final Radio47163 activity;

        CacheServiceConnection(Radio47163 activity) {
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
        private final Radio47163 activity;

        FrostingCallback(Radio47163 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            TextView time = activity.timeText;
            if (time != null) {
                time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Updates the elapsed time; while playing, updateNowPlaying posts it again a second later.
     */
    static class ProgressUpdater implements Runnable {
        private final Radio47163 activity;

        ProgressUpdater(Radio47163 activity) {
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
        private final Radio47163 activity;
        private final AudioItem item;

        MetadataCallback(Radio47163 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            activity.onTrackInfoLoaded(item, streamInfo);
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
    static class TrackInfoPoster implements Runnable {
        private final Radio47163 activity;
        private final AudioItem item;
        private final StreamInfo streamInfo;

        TrackInfoPoster(Radio47163 activity, AudioItem item, StreamInfo streamInfo) {
            this.activity = activity;
            this.item = item;
            this.streamInfo = streamInfo;
        }

        @Override
        public void run() {
            // The wait dialog is removed rather than dismissed, so the next lookup builds it
            // fresh.
            activity.removeDialog(3);
            activity.applyTrackInfo(item, streamInfo);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The log label depends on whether the URL is now recorded as lacking a status page.
            Analytics.logEvent("Radio", "Show Track Info",
                    activity.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
    }

    /**
     * A file's tags were read: its track info dialog shows them. Tags that could not be read
     * count as empty, and an empty title gives the playlist's title.
     */
    static class InfoCallback implements MetadataListener {
        private final Radio47163 activity;
        private final AudioItem item;

        InfoCallback(Radio47163 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
            // A null result counts as empty tags, and an empty title falls back to the playlist
            // item's title.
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
    static class ErrorPoster implements Runnable {
        private final Radio47163 activity;
        private final AudioItem item;

        ErrorPoster(Radio47163 activity, AudioItem item) {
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
    static class NullItemPoster implements Runnable {
        private final Radio47163 activity;

        NullItemPoster(Radio47163 activity) {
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
    static class OkListener implements DialogInterface.OnClickListener {
        private final Radio47163 activity;

        OkListener(Radio47163 activity) {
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
    static class CancelListener implements DialogInterface.OnCancelListener {
        private final Radio47163 activity;

        CancelListener(Radio47163 activity) {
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
    static class ProgressCancelListener2 implements DialogInterface.OnCancelListener {
        private final Radio47163 activity;

        ProgressCancelListener2(Radio47163 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only a running lookup is cancelled, and the fields are cleared so that
            // onPrepareDialog can start a fresh one.
            if (activity.pendingTask != null) {
                activity.pendingTask.cancel(true);
                activity.pendingTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
     */
    static class ScrollRunnable2 implements Runnable {
        private final Radio47163 activity;
        private final ScrollView scrollView;

        ScrollRunnable2(Radio47163 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
