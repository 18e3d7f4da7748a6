/*
 * Runs a radio station screen: a list of the station's tracks with play, pause and stop controls,
 * context actions and a track info dialog. onCreate either builds the playlist straight from
 * resource arrays or asks Radio71064_PlaylistManager to load or expand it, and the manager's
 * answer comes back through the playlist receiver. onStart binds AudioService and registers the
 * three receivers, which call the static helpers here to update buttons, time and title; onStop
 * saves the playlist, unbinds the service and unregisters the receivers. The fields playlist and
 * audioService and the trackInfo strings tie these paths together. The track info dialog runs as a
 * progress dialog, then a background lookup, then a listener posting results, then an info dialog
 * filled in onPrepareDialog.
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

public class Radio71064 extends SherlockListActivity implements
                                                     View.OnClickListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 0 already belongs to the
     * DialogFactory dialog, so these must stay distinct from it and from each other.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Keys in the shared "AudioActivity" preferences file. The shuffle key stores
     * Playlist.ShuffleMode.name() under the text "PLAYLIST_MODE". Renaming either string loses the values
     * saved by earlier runs.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Context menu groups
    private static final int CM_RINGTONE = 1;
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_ADD_TO_CACHE = 11;
    private static final int CM_ADD_TO_CACHE_BACKGROUND = 12;
    private static final int CM_REMOVE_FROM_CACHE = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_PLAY_IN_PLAYER = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_CLEAR_CACHE_ITEMS_FROM_HERE_ON = 18;
    private static final int CM_REMOVE_FILE = 19;

    private static boolean autoFinishFlag = true;
    /**
     * One styler shared by all instances; onCreate reads the action bar style for the "list"
     * screen from it.
     */
    private static LayoutStyler adHelper = new LayoutStyler();
    private Radio71064$PlaylistManagerReceiver playlistManagerReceiver;
    private PendingTask loadTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is captured in
     * onSaveInstanceState, applied by ScrollPositionRestorer, and reset to 0 whenever the dialog
     * gets new content.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by setTrackMetadata, FileInfoListener or
     * AssetInfoErrorRunnable and read by onPrepareDialog. A null or empty value hides that
     * section. All of them are kept across recreation in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is non-null from the context menu request until the
     * result, a cancel or onDestroy clears it. It is saved in the instance state, so onCreate can
     * tell that a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Set by StreamInfoListener.onError for codes -1 and -3, and compared with a stream's uri in
     * hasNewHtml. A match makes onPrepareDialog skip the stream status request.
     */
    volatile String lastHtml;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It selects loading
     * over building in onCreate, enables the refresh action, and lets onStop save and onRestart
     * reload.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList with a bound service starts track 0 if the service is stopped
     * or has a track from another playlist, then clears the flag.
     */
    boolean needsListRefresh;
    private boolean configRetained;
    private Parcelable listState;   // remember state when config changes
    /**
     * The refresh item while the action bar shows one, else null; showRefreshProgress puts an
     * indeterminate progress view into it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;    // show progress when action bar set up
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog, and
     * onSaveInstanceState records its scroll, only when this is set.
     */
    boolean showingTrackInfo;
    private int listOffset;     // for ContextMenu
    /**
     * The playlist this screen shows. It is replaced by the manager's playlist on load or
     * expansion, and by the service's own instance when the service already plays the same
     * playlist.
     */
    Playlist playlist;
    PendingTask listHelper;
    /**
     * Views found lazily with findViewById; onStop drops seekBar and trackTitleView so the next
     * start looks them up again.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * A null value also tells updateNowPlaying to write the service's title; playTrack clears it
     * so that a new track's title is shown.
     */
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle. It is kept even without a view, so it survives recreation
     * and can be compared with the no_track message.
     */
    String statusText;
    /**
     * Bound playback service. It is null before onServiceConnected, after a disconnect and after
     * onDestroy, so every use checks it first.
     */
    AudioService audioService;
    private Radio71064$AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service. While it is null, cache downloads and deletes go through startService
     * intents instead.
     */
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Radio71064$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Stays -1 until onCreate resolves the theme, which then picks the action bar theme and the
     * app name used in share text.
     */
    int themeId = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * serviceBinding stops a second bindService while a bind from onStart or playTrack is still
     * under way; onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: each entry is added and acted on only when its switch
     * is on. showShareAction decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = false;
    boolean trackInfoLoaded = false;
    /**
     * Created on the thread that constructs the activity, so lookup results posted to it run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * These connection callbacks fill audioService and audioCacheService.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    /**
     * Blinks the elapsed time while paused; PositionUpdater refreshes it once a second while
     * playing.
     */
    BlinkTimer frostingController = new BlinkTimer(new FrostingCallback(this));
    Runnable positionUpdater = new PositionUpdater(this);

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the share text for one item as the listening_to string around a detail text. With a
     * title, the album, artist and year follow in parentheses in that order, comma-separated and
     * skipping empty ones, and a shareable item's uri is appended. Example: title "Song", album
     * "Best", year "1999" gives "Song (Best, 1999)". Without a title the uri stands alone with no
     * parentheses; a null item, or one with neither title nor uri, gives an empty detail.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Only titled items get the uri appended; an untitled item already shows its uri.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ring-tone type. Each failure only shows a toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the playlist file, accepting a copy no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the playlist
     * receiver. Callers pass 86400000 ms (24 hours), or 0 from onCreate when a lookup or info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.action.LOAD", null,
                this, Radio71064_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71064_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows playlist in view: the first call creates the adapter and later calls rebind it. It
     * then scrolls back to the row and pixel offset that savePreferences stored, or row 0 at
     * offset 0 when none were stored. Nothing happens for a null view.
     */
    private void refreshList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio71064));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Restore last position/selection
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                int top = pref.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts over when the service is stopped, or
                // when it has a track from a different playlist.
                if (audioService.isStopped() || audioService.hasTrack() && !samePlaylist) {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * The task and item are cleared first, so a cancel or a state save after the result no longer
     * sees a lookup under way. The dialogs themselves are swapped on the handler's thread by
     * TrackMetadataPoster.
     */
    private void postTrackMetadata(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackMetadataPoster(this, item, info));
        }
    }

    /**
     * Package-level static bridges such as this one give the receiver and callback classes access
     * to private methods.
     */
    static void updateList(Radio71064 radio, ListView view) {
        radio.refreshList(view);
    }

    /**
     * With stream info, the title becomes the item title, a blank line, then the song title, e.g.
     * "Station" + newline + newline + "Song". A non-zero status reads as online. Info is compared
     * with StreamInfo.empty() by reference. Artist, album and year are always cleared, so the
     * dialog hides those sections for streams.
     */
    static void setTrackMetadata(Radio71064 radio, AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                radio.trackInfoTitle = item.title;
            }
            radio.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? radio.getString(R.string.metadata_status_online)
                            : radio.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(radio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * Sets shuffle on both the activity's playlist and the service's, which may be the same
     * object, so the change holds whichever one is played. The mode name is then stored under
     * PREF_SHUFFLE_MODE. A null or empty message skips the toast, as the options menu items do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageForToast) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist playlist1 = (audioService != null) ?
                audioService.getPlaylist() :
                    null;
        if (playlist1 != null)
            playlist1.shuffleMode = mode;
        SharedPreferences shared =
            getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((messageForToast != null) && (messageForToast.length() > 0))
            showToast(messageForToast);
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the activity's playlist directly,
     * then the mode name is stored under PREF_REPEAT_MODE. As with shuffle, only a non-empty
     * message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageForToast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences shared =
            getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((messageForToast != null) && (messageForToast.length() > 0))
            showToast(messageForToast);
    }

    /**
     * Exactly one of play and pause is visible, wherever each button was found. Pause shows only
     * when playing is true and the service plays this screen's playlist, so another station's
     * playback leaves the play button showing here. The stop button is left as it is.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean showsSeekBar() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the service's
     * cache path for that uri.
     */
    static boolean isCached(Radio71064 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * True for a non-null text that differs from lastHtml. Example: with lastHtml set to a
     * stream's uri, passing that uri gives false; null also gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Makes index current in the activity's playlist, hands the playlist to the service, and sends
     * the service's play action with TRACK_INDEX and auto-play turned off. Nothing is sent without
     * a bound service or when the adapter has no item at index. When the service is not yet bound,
     * a bind with the same intent follows; otherwise the now-playing display refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                        this,
                                        audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateNowPlaying to write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    static void showTrackMetadata(Radio71064 radio, AudioItem item, StreamInfo info) {
        radio.postTrackMetadata(item, info);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's playlist does not match the activity's and isSameAs says it differs from
     * newPlaylist, the service is left alone. Otherwise the service's index is reused if it still
     * points at the service's current item; if not, the item is found in newPlaylist by identity,
     * then by uri. Example: service index 4 now holds another item and the current one sits at 7
     * in newPlaylist, so 7 becomes current. A service without a playlist simply receives
     * newPlaylist.
     */
    static void mergePlaylist(Radio71064 radio, Playlist newPlaylist) {
        if (radio.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(radio.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the current track selected in the new playlist
                    int track = currentPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(currentPlaylist.getItem(track),
                            radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes over the service's playback state, which savePreferences
                // later stores.
                newPlaylist.playerState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.playerType = 3;
        }
    }

    static void showPlayPauseButtons(Radio71064 radio, boolean playing) {
        radio.updatePlayPauseButtons(playing);
    }

    private void showToast(String message) {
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

    static boolean showsElapsedTime() {
        return true;
    }

    static boolean isNewHtml(Radio71064 radio, String html) {
        return radio.hasNewHtml(html);
    }

    /**
     * Only the three RingtoneManager types used by the context menu are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static int resetTrackInfoScrollY(Radio71064 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * statusText is updated even when the title view is missing, so the text still goes into the
     * saved state.
     */
    final void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    static boolean usesAudioCache() {
        return false;
    }

    static AudioItem clearPendingItem(Radio71064 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * The receivers apply this to every loaded or expanded playlist, so repeat starts OFF after
     * each load.
     */
    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    static TrackInfoTask2 clearTrackInfoTask(Radio71064 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager's EXPAND action.
     * Before the service starts, an empty playlist with this screen's name, id and shuffle mode is
     * put in the manager's current-playlist slot, and the manager is asked to save the result to
     * the playlist file. Refresh progress shows until the playlist receiver gets PLAYLIST_EXPANDED
     * or ERROR_EXPANDING. If the builder gives no playlist, a toast appears and the current list
     * is shown again.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71064_PlaylistManager.class);
        Playlist newPlaylist;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71064/radio_playlist_163255_130378_71064";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        newPlaylist = builder.build();
        if (newPlaylist != null) {
            Radio71064_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio71064_track_files);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio71064_track_titles);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio71064_track_descriptions);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio71064_track_types);
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME",
                    "Radio71064_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL.
     */
    final Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first visible row and its top pixel offset, which refreshList restores with
     * setSelectionFromTop. Example: row 12 scrolled 30 pixels out of view saves 12 and -30. The
     * playlist's player state and current index are stored as well.
     */
    private void savePreferences() {
        // Remember last position/selection
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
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
     * Most UI updates and service commands depend on this: the service must be bound and must play
     * a playlist that isSameAs this screen's.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been found. It ends with the time visible, since a
     * blink may have left it hidden.
     */
    static void stopBlinking(Radio71064 radio) {
        if (radio.frostingController != null && radio.timeCurrentView != null) {
            radio.frostingController.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The share text comes first from the service: its now-playing text wrapped in listening_to
     * (unless that text is the no_track message), plus the uri of a shareable current item.
     * Without a service track, it comes from the playlist's current item. If all of this is empty,
     * the app name goes into listening_to instead.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isShareable()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = getNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppNameResolver.getAppName(this, themeId))
                : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    static void showTimeText(Radio71064 radio, String time) {
        radio.setTimeText(time);
    }

    /**
     * onCreateOptionsMenu calls this again when progressPending is set, so a request made before
     * the menu exists still shows.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Action bar not ready yet; show progress once the menu is created
            progressPending = true;
        }
    }

    /**
     * Zeroes the seek bar and the time. If the seek bar lookup still finds nothing, only the time
     * changes.
     */
    static void resetProgress(Radio71064 radio) {
        if (radio.seekBar == null)
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        if (radio.seekBar != null)
            radio.seekBar.setProgress(0);
        radio.setTimeText("0:00");
    }

    /**
     * Clears progressPending too, so a later menu creation does not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the controls for the service's track, but only while the service plays this
     * playlist. The title is written only when the title view is not yet known, and a position of
     * -1 shows "0:00". While playing, PositionUpdater is reposted one second later; removing it
     * first keeps a single pending update. This method and PositionUpdater thus form a one-second
     * loop, which ends when playback stops or onStop removes the callback.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist in the manager's current-playlist slot, then starts the manager's SAVE
     * action for the playlist file. The PLAYLIST_SAVED broadcast that follows gets no reaction
     * from the receiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.action.SAVE", null,
                this, Radio71064_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio71064_playlist.json");
        Radio71064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startBlinking(Radio71064 radio) {
        if (radio.frostingController != null) {
            radio.frostingController.start();
        }
    }

    static void playFirstTrack(Radio71064 radio) {
        radio.playTrack(0);
    }

    static boolean clearNeedsListRefresh(Radio71064 radio) {
        radio.needsListRefresh = false;
        return false;
    }

    static PendingTask clearListHelper(Radio71064 radio) {
        radio.listHelper = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The ad manager sees the back press before the activity handles it.
     */
    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the on-screen controls by view id. Play hands the playlist to the service and starts
     * the current index, or 0 without a playlist; pause and stop just send the service's action.
     * Prev and next go to the service only while it plays this playlist. Otherwise they only move
     * the playlist's cursor and redraw the list, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this,
                                                audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX",
                                            (playlist != null)
                                            ? playlist.getCurrentIndex()
                                            : 0);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.trackEvent("Radio", "Play", "Radio71064");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        PlaylistAdapter ba = (PlaylistAdapter) getListAdapter();
                        if (ba != null)
                            ba.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        PlaylistAdapter ba = (PlaylistAdapter) getListAdapter();
                        if (ba != null)
                            ba.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Toggle repeat mode as follows:
                // OFF -> ONE
                // ONE -> ALL
                // ALL -> OFF
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // A missing playlist counts as OFF, so the first tap then selects ONE_TRACK.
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
            }
        }
    }

    /**
     * Item ids hold the adapter position given in onCreateContextMenu, and listOffset turns that
     * into a playlist index. Unlisted groups go to the superclass, and so does an id of -1. Every
     * listed group counts as handled, even when its switch is off or nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            int position = listOffset + itemId;
            switch (item.getGroupId()) {
                case CM_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case CM_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case CM_ALARM_SOUND:
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // The shared text describes the chosen row's item, not the track being played.
                case CM_SHARE:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item0 = playlist.getItem(position);
                            if (item0 != null) {
                                String shareText = getNowPlayingText(item0);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case CM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            item0.type.isLiveStream();
                            pendingItem = item0;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;

                // Downloadable, non-live items only. A bound cache service downloads directly
                // without interrupting its queue; otherwise a DOWNLOAD intent starts the service.
                // Both paths request auto-play.
                case CM_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if ((item0 != null) && item0.isDownloadable()
                                && !item0.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item0.uri,
                                                        false,      // interrupt queue
                                                        true,      // autoplay
                                                        null);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item0.uri);
                                intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio71064");
                        }
                    }
                    break;

                // Same as above but without auto-play; the break inside skips the intent when the
                // bound service took the request.
                case CM_ADD_TO_CACHE_BACKGROUND:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if ((item0 != null) && item0.isDownloadable()
                                && !item0.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item0.uri,
                                                                false,      // interrupt queue
                                                                false,      // autoplay
                                                                null);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item0.uri);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CM_REMOVE_FROM_CACHE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            audioCacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;

                case CM_PLAY:
                    playTrack(position);
                    Analytics.trackEvent("Radio", "Play", "Radio71064");
                    break;

                case CM_PLAY_IN_PLAYER:
                    playTrack(position);
                    Analytics.trackEvent("Radio", "Play", "Radio71064");
                    break;

                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service plays.
                case CM_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;

                case CM_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;

                // For the current track of the playing playlist, the player is reset as well. In
                // both cases the cache progress of the chosen uri drops to 0 when the cache
                // service is bound, and the list is redrawn only if something changed.
                case CM_CLEAR_CACHE_ITEMS_FROM_HERE_ON:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            PlaylistAdapter ba = (PlaylistAdapter) getListAdapter();
                            if (ba != null)
                                ba.notifyDataSetChanged();
                        }
                    }
                    break;

                // A bound cache service deletes the file directly; otherwise a DELETE intent does
                // it.
                case CM_REMOVE_FILE:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item0.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", item0.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the layout and controls, then the playlist. When the manager is idle, an expandable
     * playlist is loaded from its file, and a fixed one is built from the resource arrays and
     * shown at once. When the manager is still loading or expanding, its broadcast will deliver
     * the playlist. In that case only the flags are set, plus refresh progress while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The radio controls are inflated into the music_controls stub; NO_ID leaves the inflated
        // root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // parseColor throws IllegalArgumentException for a bad color string; the title
                    // then keeps its default color.
                    try {
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        Analytics.init(this);

        if (themeId == -1)
            themeId = AppNameResolver.resolveId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, adHelper.getStyle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        // True when the saved state holds a lookup item or an open info dialog. It makes the load
        // ask for max age 0 instead of 24 hours.
        boolean readyForTrackInfoDialog;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            readyForTrackInfoDialog = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            readyForTrackInfoDialog = false;
        }

        needsListRefresh = false;

        if (!Radio71064_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the manager must build the playlist; otherwise the resource arrays
            // are enough.
            playlistExpandable
                = Playlist.isExpandable(this,
                            R.array.Radio71064_track_types,
                            R.array.Radio71064_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist, from local cache if not too old
                loadPlaylist((!showingTrackInfo && !readyForTrackInfoDialog) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71064/radio_playlist_163255_130378_71064";
                builder.fromResources(this, R.array.Radio71064_track_files, R.array.Radio71064_track_titles, R.array.Radio71064_track_descriptions, R.array.Radio71064_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList(lv);
            }
        } else {
            // Only a fresh start computes these flags; after recreation they come from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71064_track_types,
                        R.array.Radio71064_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio71064_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Have the system adjust the app volume control stream to MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentLayout));
        SetupHelper.setup(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Offers menu entries only for a row that maps to a valid playlist index. Each item's id is
     * the adapter position, not the playlist index; onContextItemSelected adds listOffset again.
     * Track info appears only for a non-null item, and the ring-tone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CM_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 0 comes from DialogFactory. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and its OK and cancel listeners clear showingTrackInfo.
     * The progress dialog's cancel listener stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACKINFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action gets its intent once, when the menu is built, so its text reflects the
     * track at that moment. The refresh item is kept only when needRefreshAction is set, and a
     * progress request left pending from before now shows in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Service unbinding and receiver removal happen in onStop. Here the lookup is cancelled and
     * the references are dropped, so the activity no longer holds the service or a pending item.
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

        pendingItem = null;

        this.audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * Adapter position plus listOffset gives the playlist index; negative results are ignored.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Radio", "Play", "Radio71064");
        }

        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Items left unhandled here, including both shuffle items, still pass to ActionBarHelper and
     * then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass())
                            );
            }
            handled = true;
            break;
        // The list position is saved first, so refreshList can restore it after the expansion.
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            Analytics.trackEvent("Radio", "Refresh", "Radio71064");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        // Repeat items act only when there is a playlist; otherwise they fall through as
        // unhandled.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Jumps to the service's current index, but only while the service plays this playlist and
        // has a track; otherwise a toast says there is none.
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioService = this.audioService;
                if (isPlayingPlaylist() && audioService.hasTrack()) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored at every pause, so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        AdManager.onPause(this);
        super.onPause();
        savePreferences();
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown, so the lookup and the dialog contents follow the
     * current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            // Each section (heading, line and text) is shown only for a non-empty value and hidden
            // otherwise. The title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0))
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(
                                getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                    R.id.artist_line);
                TextView artistText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                    R.id.album_line);
                TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                    R.id.year_line);
                TextView yearText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                    R.id.description_line);
                TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Restore the scroll position once the dialog is laid out
                            sv.post(new ScrollPositionRestorer(this, sv));
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's status is requested unless its uri was recorded in lastHtml; in
                // that case the dialog shows at once with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        postTrackMetadata(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    FileInfoListener listener = new FileInfoListener(this, item);
                    // The asset path is the playlist folder plus the uri: folder "audio" with uri
                    // "a.mp3" gives "audio/a.mp3", and without a folder the uri is used as is. If
                    // the asset cannot be opened, the lookup state is cleared and
                    // AssetInfoErrorRunnable shows the playlist's own title and description.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Other files are read by RemoteInfoTask from their uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, the progress dialog is removed again and the failure is logged.
                if (handler != null) {
                    handler.post(new MissingItemRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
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
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status. EXPANDED expands again, SAVED reloads the file with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71064_PlaylistManager.readStatus(this);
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
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * listState, restored in onRestoreInstanceState, is applied once and then dropped, so later
     * resumes keep the user's scroll.
     */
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
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending lookup item, lastHtml, the track info dialog's state and
     * contents, the progress and refresh flags, and the title. They go under the keys onCreate
     * reads back, so renaming a key loses that value after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null)
            savedInstanceState.putSerializable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is shown; otherwise none is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action unless it is already bound or binding. Each
     * receiver is registered once; the null checks prevent a double registration. The now-playing
     * display is then refreshed in case the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdManager.onStart(this);
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null,
                    this,
                    AudioService.class);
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
            audioServiceReceiver = new Radio71064$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio71064$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio71064$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
        Analytics.startSession(this, "Radio");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is still busy with it,
     * unbinds the service, unregisters the receivers, forgets the cached views, and stops the
     * position loop and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71064_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            // Unbind from the song-playing service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The views are forgotten so the next start finds them again; a null title view also makes
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        stopBlinking(this);

        hideRefreshProgress();
        AdManager.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Takes the bound AudioService. A service that already plays this station's playlist keeps
     * its copy, which the list then shows; a service without a playlist is handed this one.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Radio71064 activity;

        AudioServiceConnection(Radio71064 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef yields the service behind the binder. When it yields null, the connection
            // still counts as bound but nothing else happens.
            activity.audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            activity.serviceBound = true;
            if (activity.audioService == null) {
                return;
            }
            if (activity.playlist != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this screen's replaces the activity's
                // copy, so the list shows the service's current track and state. A different
                // non-empty one is left alone, and an empty or missing one is replaced by this
                // screen's playlist.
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
            // A paused service playing this playlist restarts the time blink.
            if (activity.isPlayingPlaylist() && activity.audioService.isPaused()) {
                activity.frostingController.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service, so every later use sees it as missing.
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Takes the bound AudioCacheService, which then serves downloads and deletes directly.
     */
    static class AudioCacheServiceConnection implements ServiceConnection {
        private final Radio71064 activity;

        AudioCacheServiceConnection(Radio71064 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
            activity.cacheServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.cacheServiceBound = false;
        }
    }

    /**
     * The time blink while paused: shows and hides the elapsed time on each tick.
     */
    static class FrostingCallback implements Runnable {
        private final Radio71064 activity;

        FrostingCallback(Radio71064 activity) {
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
     * Updates the elapsed time; while playing, updateNowPlaying posts it again a second later.
     */
    static class PositionUpdater implements Runnable {
        private final Radio71064 activity;

        PositionUpdater(Radio71064 activity) {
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
    static class StreamInfoListener implements StreamInfoTask.ExpandListener {
        private final Radio71064 activity;
        private final AudioItem item;

        StreamInfoListener(Radio71064 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            Radio71064.showTrackMetadata(activity, item, streamInfo);
        }

        @Override
        public void onError(String html, int errorCode) {
            if (errorCode == -1 || errorCode == -3) {
                activity.lastHtml = html;
            }
        }
    }

    /**
     * Shows the track info dialog of a live stream once its status is known.
     */
    static class TrackMetadataPoster implements Runnable {
        private final Radio71064 activity;
        private final AudioItem item;
        private final StreamInfo streamInfo;

        TrackMetadataPoster(Radio71064 activity, AudioItem item, StreamInfo streamInfo) {
            this.activity = activity;
            this.item = item;
            this.streamInfo = streamInfo;
        }

        @Override
        public void run() {
            // removeDialog, not dismiss, discards the progress dialog. The analytics label turns
            // to "Invalid" once the uri has been stored in lastHtml.
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            Radio71064.setTrackMetadata(activity, item, streamInfo);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACKINFO);
            Analytics.logEvent("Radio", "Show Track Info",
                    Radio71064.isNewHtml(activity, item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
    }

    /**
     * A file's tags were read: its track info dialog shows them. Tags that could not be read
     * count as empty, and an empty title gives the playlist's title.
     */
    static class FileInfoListener implements MetadataListener {
        private final Radio71064 activity;
        private final AudioItem item;

        FileInfoListener(Radio71064 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            // The lookup state is cleared before the dialog opens, and an empty title falls back
            // to the playlist's title.
            String title = metadata != null ? metadata.title : "";
            activity.trackInfoTitle = title.length() > 0 ? title : item.title;
            activity.trackInfoArtist = metadata != null ? metadata.artist : "";
            activity.trackInfoAlbum = metadata != null ? metadata.album : "";
            activity.trackInfoYear = metadata != null ? metadata.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACKINFO);
        }
    }

    /**
     * An asset that could not be opened: the dialog shows the playlist's title and description.
     */
    static class AssetInfoErrorRunnable implements Runnable {
        private final Radio71064 activity;
        private final AudioItem item;

        AssetInfoErrorRunnable(Radio71064 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACKINFO);
        }
    }

    /**
     * No track to look up: the progress dialog goes.
     */
    static class MissingItemRunnable implements Runnable {
        private final Radio71064 activity;

        MissingItemRunnable(Radio71064 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACKINFO);
        }
    }

    /**
     * OK closes the track info dialog.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Radio71064 activity;

        TrackInfoOkListener(Radio71064 activity) {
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
        private final Radio71064 activity;

        TrackInfoCancelListener(Radio71064 activity) {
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
    static class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Radio71064 activity;

        GettingTrackInfoCancelListener(Radio71064 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Without a running lookup, the cancelled progress dialog is only dismissed, not
            // removed.
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.pendingItem = null;
                activity.removeDialog(DIALOG_GETTING_TRACKINFO);
            }
        }
    }

    /**
     * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
     */
    static class ScrollPositionRestorer implements Runnable {
        private final Radio71064 activity;
        private final ScrollView scrollView;

        ScrollPositionRestorer(Radio71064 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
