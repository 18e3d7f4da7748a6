/*
 * Drives a radio station screen: a list of streams with playback controls, a per-row context menu,
 * sharing and a track info dialog. Playback goes to a bound AudioService by intents and direct
 * calls, downloads to AudioCacheService, and the playlist is built from resource arrays or
 * obtained through Radio136546_PlaylistManager, which passes playlists both ways through a static
 * slot and answers by broadcast. The receiver classes write results into the package-private
 * fields, which they share with this class. onStart binds and registers them, onStop saves,
 * unbinds and unregisters, and onPause stores the list position that bindListAdapter restores.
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

public class Radio136546 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared by every instance; onCreate asks it for the "list" style when it sets up the action
     * bar.
     */
    private static LayoutStyler layoutStyler = new LayoutStyler();
    private static boolean enabledFlag = true;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId, and it then
     * selects the action bar theme and the app name used as fallback share text.
     */
    int themeIndex = -1;
    PendingTask pendingDownloadTask;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    /**
     * ListView state written by onSaveInstanceState and read back by onRestoreInstanceState;
     * onResume applies it once and clears it, so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Added to list positions to turn them into playlist indexes in onListItemClick,
     * onCreateContextMenu and onContextItemSelected; it starts at 0.
     */
    private int listOffset;
    /**
     * Looked up lazily by setTimeText. PositionCallback toggles its visibility, and the one-second
     * positionRunnable posts go through it, so while it is null no refresh is scheduled.
     */
    TextView currentTimeView;
    /**
     * The list's playlist. AudioConnection may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's result, so code compares playlists with isSameAs
     * rather than by identity.
     */
    Playlist playlist;
    /**
     * Cleared in onStop; the receiver looks it up again only on a Stopped broadcast.
     */
    SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when no view is found; saved as "StatusText"
     * and compared with the no_track string by the receiver.
     */
    String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Set by AudioConnection; the receivers and menu handlers check it for null before each use.
     */
    AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected runs.
     */
    boolean boundToService = false;
    /**
     * Keeps onStart and playTrackAt from binding again while a bind is outstanding; onStop clears
     * it together with boundToService.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate context menu entries: the three sound entries start disabled, sharing a row
     * starts enabled, and shareEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = false;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
     * playlist goes through the manager and whether onRestart and onStop reload or save it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private PendingTask trackInfoTask;
    /**
     * Item whose info is being looked up. Context menu group 6 sets it before showDialog(3) and
     * onPrepareDialog reads it; it is saved as "GettingTrackInfo", and a restored one makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; ProgressCancelListener and onDestroy cancel it, and the callbacks
     * clear it when they finish.
     */
    TrackInfoTask2 pendingLoadTask;
    /**
     * True while the track info dialog (id 2) is meant to be up; set when info arrives, cleared by
     * its OK and cancel listeners, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo texts fill the sections of dialog 2; onPrepareDialog hides a section with its
     * heading and divider when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of dialog 2, saved in onSaveInstanceState and applied by ScrollRunnable; each
     * new result resets it to 0.
     */
    int trackInfoScrollY;
    boolean dialogShown = false;
    boolean audioServiceReady;
    /**
     * Created while the activity is constructed on the main thread, so runnables that task
     * callbacks post through it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the string passed to StringLoadCallback.onError for error codes -1 and -3; isNewHtml
     * compares item uris with it, so a stream whose uri equals it skips the fetch. Saved as
     * "LastBad7Html".
     */
    volatile String lastFetchedHtml;
    /**
     * Checked by bindListAdapter, which may start track 0 and then clears it.
     */
    boolean restorePending;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * A spinner request made before the refresh menu item existed; onCreateOptionsMenu applies it
     * once it finds the item. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Null until the options menu is created, and kept null when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrackAt clear it, which makes the next
     * updateNowPlaying rewrite the title from the service.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageView albumArtView;
    private ServiceConnection audioConnection = new AudioConnection(this);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers each one only when its field is null.
     */
    private Radio136546$AudioServiceReceiver audioServiceReceiver;
    private Radio136546$SetRingtoneReceiver setRingtoneReceiver;
    private Radio136546$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by CacheConnection; while it is null, download and delete requests go to
     * AudioCacheService by intent instead of direct calls.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * Runs PositionCallback to flash the elapsed time while paused; started on Paused and stopped
     * by Playing, Preparing, Stopped and onStop.
     */
    BlinkTimer positionUpdater = new BlinkTimer(new PositionCallback(this));
    /**
     * Posted on currentTimeView one second ahead by updateNowPlaying while playing; each post
     * removes the previous one first, and onStop removes it.
     */
    Runnable positionRunnable = new PositionRunnable(this);

    /**
     * Builds the "listening to" text for one item. The item's title is followed by whichever of
     * artist, album and year are non-empty, in parentheses and comma separated. For example,
     * "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". When the title is empty,
     * the uri is used alone, or "" if that is empty too. A null item also yields "",
     * still wrapped in R.string.listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: artist "A" and album "B" without a year add " (A, B)"; only a year adds
                // " (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // When isShareable() holds, the uri is appended after a single space. The space is skipped if
                // the text is still empty.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = audioItem.uri;
                }
            }
        } else {
            title = "";
        }
        // The built text is formatted into R.string.listening_to, so even "" comes back wrapped in
        // that resource's text.
        return getString(R.string.listening_to, title);
    }

    /**
     * itemIndex is a playlist index, not a list position. External storage must be mounted. Items
     * where type.isLiveStream() holds are refused with the live-stream message. The ringtone type also needs a
     * phone radio, while notification and alarm types do not. The actual work runs in
     * SetRingtoneService, and its outcome returns through SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // When playlist.isValidIndex(itemIndex) is false, item stays null and the "could not get
                // selected item" toast is shown.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // The live-stream check comes before the telephony check, so a stream is
                    // refused even on a phone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Radio136546_PlaylistManager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.LOAD", null, this, Radio136546_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136546_playlist.json");
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Creates the adapter on the first call and only repoints it afterwards, then restores the
     * scroll position saved by saveListState; with no saved values the list goes to index 0,
     * offset 0.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio136546);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // The position is applied to getListView(), not the passed list; the argument is
                // only checked for null.
                getListView().setSelectionFromTop(index, top);
            }

            // Runs once per restorePending. && binds tighter than ||, so track 0 starts when the
            // service wants auto play, or when it has a track from a playlist other than this one.
            if (restorePending && playlist != null && audioService != null) {
                boolean isCurrentTrackInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isAutoPlay() || audioService.hasTrack() && !isCurrentTrackInPlaylist) {
                    playTrackAt(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Clears the pending fields before posting, so a screen saved in between does not restore a
     * finished lookup. TrackInfoRunnable then runs on the UI thread, closes the progress dialog
     * and shows dialog 2.
     */
    private void postTrackInfoUpdate(AudioItem item, StreamInfo results) {
        pendingLoadTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new TrackInfoRunnable(this, item, results));
        }
    }

    // Fills the track info fields from the item and, if present, its Shoutcast metadata
    void setTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by identity and treated the same as null. In that case
        // only the item's own text is shown.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Two line separators put a blank line between the item title and the extra text
                // from getSongTitle().
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The Shoutcast text has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so values left by an earlier file lookup do not show
        // for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode both to this screen's playlist and to the one the service holds, which may
     * be a different object. The value is stored as the enum constant name, so renaming a
     * Playlist.ShuffleMode constant orphans saved values. Passing a null or empty message skips the toast;
     * the options-menu callers rely on that.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentTrackPlaylist = null;
        if (audioService != null) {
            currentTrackPlaylist = audioService.getPlaylist();
        }
        if (currentTrackPlaylist != null) {
            currentTrackPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated first and the value is stored
     * under "REPEAT_MODE". Renaming a Playlist.RepeatMode constant orphans saved values in the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app163255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. Both buttons are looked up lazily and skipped when absent.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playingThisPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service has a local file for the given track
    boolean isTrackCached(String uri) {
        // The length check keeps getCachedPath from being called with null or "".
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * null is never new; while lastFetchedHtml is null, any non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFetchedHtml);
    }

    /**
     * index is a playlist index; the playlist's current index is set first, even when no service
     * is bound. The item comes from the adapter, and a null item stops before anything is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent names the track by TRACK_INDEX; the service also gets this playlist
            // and auto play off beforehand.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateNowPlaying fetch the now-playing text
            // from the service.
            trackTitleView = null;
            if (!boundToService) {
                bindRequested = true;
                // When not yet bound, the bind's onServiceConnected calls updateNowPlaying; when
                // bound, it is called right away.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track and state
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the screen's current one, it is
                // handed over only if it isSameAs the new one; a service on an unrelated playlist
                // keeps it and nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it is valid and still refers to the
                    // item the service reports via getCurrentItem(). Otherwise the item is searched in
                    // newPlaylist, first as an item and then by its uri; -1 means it was not
                    // found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that fails newPlaylist.isValidIndex leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the list show the right state on the current
                // row.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist gets the new one as it is, with no index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers in this class pass only those three.
     */
    private String getRingtoneLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is recorded even when the view is not found, so onSaveInstanceState can still
     * keep the title.
     */
    final void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The template playlist is passed to the manager through the static
     * Radio136546_PlaylistManager.setCurrentPlaylist(p), not through intent extras. The intent carries only
     * resource IDs and the filename. The spinner is removed when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives, or in onStop.
     */
    final void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136546_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio136546/radio_playlist_163255_130378_136546";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist p = builder.build();

        if (p != null) {
            Radio136546_PlaylistManager.setCurrentPlaylist(p);
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136546_track_files);
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136546_track_titles);
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136546_track_descriptions);
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136546_track_types);
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136546_playlist.json");
            // SAVE_AFTER_EXPANDING lets the manager write the file itself, which is why the
            // receiver saves only after a load.
            service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(service);
            showRefreshProgress();
        } else {
            // When the builder yields null, the list is bound to whatever playlist the screen
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Order: this screen's playlist, then the service's mode, then SEQUENTIAL when neither exists.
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
     * listIndex and listTop are what bindListAdapter restores: the first visible row and the pixel
     * offset of its top, 0 for an empty list. The player state and current track are written only
     * when a playlist exists.
     */
    private void saveListState() {
        // Remember where the user left off
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist isSameAs this one, whether or not it is playing.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }
        return telephony;
    }

    /**
     * Text is chosen in this order. First, the service's now-playing text, ignoring empty text and
     * the "no track" string. Next, the playlist's current item, when getCurrentIndex() is not -1. Last, the
     * ActionBarHelper label for themeIndex.
     */
    private Intent buildShareIntent() {
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
            listeningTo = audioService.getNowPlayingText();
            if (listeningTo == null || listeningTo.length() <= 0 || listeningTo.equals(getString(R.string.no_track))) {
                listeningTo = "";
            } else {
                listeningTo = getString(R.string.listening_to, listeningTo);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShareable()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                // Example: "Listening to X" with a shareable item becomes "Listening to X "
                // followed by its uri; with empty text the uri stands alone.
                listeningTo += audioItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = getListeningText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return share;
    }

    /**
     * With the menu item present the spinner shows at once; otherwise refreshInProgress asks
     * onCreateOptionsMenu to show it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later does not show a spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Returns unless the service holds this playlist. The title is written only when
     * trackTitleView is null, as after onStop or playTrackAt; otherwise the receiver keeps it
     * current.
     */
    final void updateNowPlaying() {
        // If there is no way to tell what is playing don't update now playing
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 shows "0:00".
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps at most one pending refresh. PositionRunnable
                    // calls back here, so the one-second loop lasts as long as isPlaying holds.
                    currentTimeView.removeCallbacks(positionRunnable);
                    currentTimeView.postDelayed(positionRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the service
     * starts; the intent carries only the filename, and PLAYLIST_SAVED changes nothing on the
     * screen.
     */
    final void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.action.SAVE", null, this, Radio136546_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.FILENAME", "Radio136546_playlist.json");
        Radio136546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // AdManager runs before the default back handling.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this playlist to the service and asks for its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio136546");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles: SEQUENTIAL turns to SHUFFLE, and any other mode turns to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF; a
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = true;
        // The item id is the row's list position set in onCreateContextMenu; adding listOffset
        // makes it a playlist index, and -1 goes straight to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            pos += listOffset;
            // Group ids choose the action: 1 to 3 set a sound, 4 shares, 6 shows track info, and
            // 11 to 19 drive downloads, playback and the cache.
            switch (item.getGroupId()) {
                case 1:
                    // Each sound entry checks its flag again, so a disabled type does nothing even
                    // if the entry is chosen.
                    if (ringtoneAllowed) {
                        setItemAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        setItemAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        setItemAsSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);
                                // getListeningText wraps its text in a resource string, so this
                                // fallback to the app name applies only if that result is empty.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Downloads only when isDownloadable() holds and type.isLiveStream() does not. Without a bound
                        // cache service, the request is sent by intent instead, and case 11 asks
                        // for autoplay while case 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, null);
                            } else {
                                Intent service = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", true);
                                startService(service);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio136546");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false, null);
                            } else {
                                Intent service = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row's track.
                    playTrackAt(pos);
                    Analytics.logEvent("Radio", "Play", "Radio136546");
                    break;
                case 15:
                    playTrackAt(pos);
                    Analytics.logEvent("Radio", "Play", "Radio136546");
                    break;
                case 16:
                    // Pause (16) and stop (17) apply only when the service is on this playlist and
                    // playlist.isCurrentIndex(pos) holds for the chosen row.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // On the service's current row the player is reset and the cache progress
                        // goes to 0; on any other row only the progress is reset, and the rows are
                        // redrawn only when a cache service was there to do it.
                        boolean isPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isPlaying = playlist.isCurrentIndex(pos);
                        }
                        boolean needToUpdate = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            needToUpdate = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                                needToUpdate = true;
                            }
                        }
                        if (needToUpdate) {
                            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service the delete goes by intent with the
                                // uri in FROM_URI.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev130378.app163255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, whose answer becomes the result.
                    ret = super.onContextItemSelected(item);
                    break;
            }
        } else ret = super.onContextItemSelected(item);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The control bar is inflated into the music_controls stub; if that yields no view, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // The color comes from a fixed literal; if parsing fails, the theme's text
                        // color stays.
                        int textColor = Color.parseColor("#bebebe");
                        titleView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // Keep the theme's text color
                    }
                }
            }
        }
        // The buttons are looked up here and share this activity as click listener; onClick tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio136546.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio136546.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio136546.this);
        }

        Analytics.init(this);

        if (themeIndex == -1) {
            themeIndex = AppNameResolver.resolveId(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setup(ab, false, layoutStyler.getStyle(this, "list"));
            ActionBarHelper.applyTheme(this, ab, themeIndex);
        }

        ListView list = getListView();
        registerForContextMenu(list);
        // Add frosting (translucency) to ListView to allow background art to partially show through
        View frostView = findViewById(R.id.background_frosting);
        if (frostView != null) {
            // 0x7F333333 is ARGB: alpha 0x7F, 127 of 255 or about half, over dark gray 0x333333.
            frostView.setBackgroundColor(0x7F333333);
        }
        boolean taskQueued = false;
        // Restores the fields written by onSaveInstanceState under the same keys; a restored
        // pendingTrackItem marks a lookup as queued.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                taskQueued = true;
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
                // The title view exists by now because the control bar was inflated above.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        restorePending = false;
        // When Radio136546_PlaylistManager.isLoadingOrExpanding(this) is false, the playlist is either requested from
        // the manager (when expandable) or built synchronously from the resource arrays and bound
        // straight away.
        if (!Radio136546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136546_track_types, R.array.Radio136546_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before
                // widening to long; a dialog that was showing or queued forces 0.
                long maxAge = showingTrackInfo || taskQueued ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio136546/radio_playlist_163255_130378_136546";
                builder.fromResources(this, R.array.Radio136546_track_files, R.array.Radio136546_track_titles, R.array.Radio136546_track_descriptions, R.array.Radio136546_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                bindListAdapter(list);
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability, and a recreated
            // screen keeps its restored values; its broadcast then delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136546_track_types, R.array.Radio136546_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio136546_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentLayout));

        SetupHelper.setup(this);

        // The rotation is read from the window manager's default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        // Example: with listOffset 0 the third row is position 2 and playlist index 2. Entries
        // store the raw position as item id, and onContextItemSelected adds listOffset again.
        int pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item; the ringtone entry
                // also needs telephony.
                contextMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 the lookup progress
     * dialog. For id 2, trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
     * its subviews.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this));
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // The progress dialog is indeterminate; cancelling it goes to
                // ProgressCancelListener.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The provider's share intent is built once, when the menu is created.
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateMenu(inflater, menu);
        // With the refresh action, a spinner deferred by showRefreshProgress is applied now that
        // the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AdManager.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // Cancels any running lookup, drops the pending item and clears the service reference;
        // unbinding is done in onStop.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Clear the album art background so it doesn't leak
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int pos = position + listOffset;
        // Negative positions are not played, but still reach the superclass.
        if (pos >= 0) {
            playTrackAt(pos);
            Analytics.logEvent("Radio", "Play", "Radio136546");
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio136546");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                handled = true;
                // The share item builds a fresh intent at click time.
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so ActionBarHelper and the superclass
                // still see the item.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                boolean found = false;
                if (playlist != null) {
                    AudioService service = audioService;
                    if (isPlayingThisPlaylist() && service.hasTrack()) {
                        // The service's current index is used as the list position as it is.
                        getListView().setSelection(service.getPlaylist().getCurrentIndex());
                        found = true;
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        AdManager.onPause(this);
        super.onPause();

        // Saving here gives bindListAdapter a position to restore after any return to the screen.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo holds and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, Shoutcast and description follow one pattern: heading,
                // divider and text show together when the text is non-empty, and hide together
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog is laid out.
                            scroller.post(new ScrollRunnable(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each showing of dialog 3 starts a new lookup for pendingTrackItem.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // When type.isLiveStream() holds, the fetch runs only if the uri differs from the last string
                    // fetched. Otherwise the empty StreamInfo.empty() is shown at once.
                    if (isNewHtml(audioItem.uri)) {
                        // The item stays pending until a callback or a cancel clears it;
                        // onSaveInstanceState keeps it while set.
                        pendingTrackItem = audioItem;
                        StringLoadCallback callback = new StringLoadCallback(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingLoadTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        postTrackInfoUpdate(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    ItemLoadCallback callback = new ItemLoadCallback(this, audioItem);
                    // Items where isAsset() holds are opened from the APK assets, relative to
                    // playlist.folder. For example, folder "x" and track "a.mp3" give "x/a.mp3"; a
                    // null or empty folder gives "a.mp3". Other items are loaded from their uri by
                    // RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingLoadTask = task;
                        try {
                            String trackUri = audioItem.uri;
                            String audioPath = playlist != null ? playlist.folder : null;
                            String fileName;
                            if (audioPath == null || "".equals(audioPath)) {
                                fileName = trackUri;
                            } else {
                                fileName = audioPath + "/" + trackUri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and TrackInfoErrorRunnable
                            // swaps dialog 3 for dialog 2 with the playlist's own text.
                            pendingLoadTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingLoadTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    // With no item, the progress dialog is removed and the error is recorded.
                    uiHandler.post(new NoItemRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // readStatus gives the manager's last status: EXPANDED expands again, SAVED reloads
            // with a one-day max age, and any other status changes nothing.
            PlaylistStatus status = Radio136546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list state is read here; the rest of the bundle is read in onCreate.
        listState = savedInstanceState.getParcelable("listState");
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
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            savedInstanceState.putSerializable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.onStart(this);

        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeIndex);

        preferredMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service when
        // it is not running.
        if (!boundToService && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, so a second
        // onStart without onStop registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app163255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio136546$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app163255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio136546$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio136546$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference is held now; AudioConnection calls updateNowPlaying
        // again once the bind completes.
        updateNowPlaying();

        Analytics.startSession(this, "Radio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the Playlist if it may have changed
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; an expansion saves its own result.
            if (!Radio136546_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist(); // Save the playlist to a file
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (boundToService) {
            // Clearing bindRequested with boundToService lets the next onStart bind again.
            unbindService(audioConnection);
            boundToService = false;
            bindRequested = false;
        }

        // Unregister to stop memory leak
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

        // The view references are dropped; setTrackTitle and setTimeText look the views up again,
        // and the Stopped branch looks up the seek bar.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            // Stops the one-second refresh and the blink, and leaves the time visible.
            currentTimeView.removeCallbacks(positionRunnable);
            positionUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshProgress();

        AdManager.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Takes the bound AudioService. A service that already plays this station's playlist keeps
     * its copy, which the list then shows; a service without a playlist is handed this one.
     */
    static class AudioConnection implements ServiceConnection {
        private final Radio136546 activity;

        AudioConnection(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. boundToService is set before the null check, so
            // onStop still unbinds when the reference is gone.
            activity.audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            activity.boundToService = true;
            if (activity.audioService == null) {
                return;
            }
            if (activity.playlist != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                // An empty service playlist counts as none and is replaced by the screen's; a
                // non-empty one that is not the same leaves both as they are.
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
            // A service paused on this playlist restarts the blink.
            if (activity.isPlayingThisPlaylist() && activity.audioService.isPaused()) {
                activity.positionUpdater.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.boundToService = false;
        }
    }

    /**
     * Takes the bound AudioCacheService, which then serves downloads and deletes directly.
     */
    static class CacheConnection implements ServiceConnection {
        private final Radio136546 activity;

        CacheConnection(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
        }
    }

    /**
     * The time blink while paused: shows and hides the elapsed time on each tick.
     */
    static class PositionCallback implements Runnable {
        private final Radio136546 activity;

        PositionCallback(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            TextView time = activity.currentTimeView;
            if (time != null) {
                // Any state other than VISIBLE becomes VISIBLE; INVISIBLE keeps the view's space,
                // so the layout does not shift while it blinks.
                time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Updates the elapsed time; while playing, updateNowPlaying posts it again a second later.
     */
    static class PositionRunnable implements Runnable {
        private final Radio136546 activity;

        PositionRunnable(Radio136546 activity) {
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
    static class StringLoadCallback implements StreamInfoTask.ExpandListener {
        private final Radio136546 activity;
        private final AudioItem item;

        StringLoadCallback(Radio136546 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            activity.postTrackInfoUpdate(item, streamInfo);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Any other error code leaves lastFetchedHtml as it was, so the next request fetches
            // again.
            if (errorCode == -1 || errorCode == -3) {
                activity.lastFetchedHtml = html;
            }
        }
    }

    /**
     * Shows the track info dialog of a live stream once its status is known.
     */
    static class TrackInfoRunnable implements Runnable {
        private final Radio136546 activity;
        private final AudioItem item;
        private final StreamInfo streamInfo;

        TrackInfoRunnable(Radio136546 activity, AudioItem item, StreamInfo streamInfo) {
            this.activity = activity;
            this.item = item;
            this.streamInfo = streamInfo;
        }

        @Override
        public void run() {
            // removeDialog drops the progress dialog from the managed dialogs, so the next
            // showDialog(3) builds a new one.
            activity.removeDialog(3);
            activity.setTrackInfo(item, streamInfo);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The label depends on isNewHtml(item.uri) at the moment the dialog shows.
            Analytics.trackEvent("Radio", "Show Track Info",
                    activity.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
    }

    /**
     * A file's tags were read: its track info dialog shows them. Tags that could not be read
     * count as empty, and an empty title gives the playlist's title.
     */
    static class ItemLoadCallback implements MetadataListener {
        private final Radio136546 activity;
        private final AudioItem item;

        ItemLoadCallback(Radio136546 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            // Pending state is cleared first so a later save does not record a finished lookup.
            activity.pendingLoadTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
            String title = metadata != null ? metadata.title : "";
            // An empty title falls back to the item's own title; with no metadata at all, artist,
            // album and year become "".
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
    static class TrackInfoErrorRunnable implements Runnable {
        private final Radio136546 activity;
        private final AudioItem item;

        TrackInfoErrorRunnable(Radio136546 activity, AudioItem item) {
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
    static class NoItemRunnable implements Runnable {
        private final Radio136546 activity;

        NoItemRunnable(Radio136546 activity) {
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
        private final Radio136546 activity;

        TrackInfoOkListener(Radio136546 activity) {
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
        private final Radio136546 activity;

        TrackInfoCancelListener(Radio136546 activity) {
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
    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Radio136546 activity;

        ProgressCancelListener(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only a pending lookup is cancelled; the dialog is removed in that case only.
            if (activity.pendingLoadTask != null) {
                activity.pendingLoadTask.cancel(true);
                activity.pendingLoadTask = null;
                activity.pendingTrackItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Scrolls the description back to where it stood (0 for a new dialog), once it is laid out.
     */
    static class ScrollRunnable implements Runnable {
        private final Radio136546 activity;
        private final ScrollView scrollView;

        ScrollRunnable(Radio136546 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
